/*
 * Resends the code by passing every state holder unchanged to sendCode. SendCodeAction makes the
 * same call, so a resend follows the first send's path.
 */
package ir.brilebex.app.ui.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun ResendCodeAction(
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
