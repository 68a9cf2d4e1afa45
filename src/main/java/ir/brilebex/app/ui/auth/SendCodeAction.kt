/*
 * Sends a code for the typed phone number by passing its state holders straight to sendCode, the
 * same call ResendCodeAction makes.
 */
package ir.brilebex.app.ui.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun SendCodeAction(
    scope: CoroutineScope,
    phoneText: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    resendIn: MutableIntState,
    phone: MutableState<String>,
    code: MutableState<String>,
    step: MutableState<Step>,
) {
    sendCode(scope, phoneText, error, loading, resendIn, phone, code, step)
}
