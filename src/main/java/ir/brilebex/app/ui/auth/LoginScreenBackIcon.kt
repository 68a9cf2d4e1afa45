/*
 * Draws the login screen's back arrow. A click either steps back from code entry to phone entry or
 * leaves the screen through leave. The click handler is remembered across recompositions and reads
 * step and syncFailed only when clicked.
 */
package ir.brilebex.app.ui.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ir.brilebex.app.data.Repository
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LoginScreenBackIcon(
    repo: Repository,
    scope: CoroutineScope,
    onBack: () -> Unit,
    step: MutableState<Step>,
    syncFailed: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Only repo, scope and onBack rebuild the lambda, because the state holders are read through
    // value at click time and so always give current values.
    val onClick = remember<() -> Unit>(repo, scope, onBack) {
        {
            // On the code step, go back to phone entry; otherwise leave the screen
            if (step.value == Step.CODE && !syncFailed.value) {
                step.value = Step.PHONE
                // Clears any error from the code step so phone entry starts without it.
                error.value = null
            } else {
                // Runs for every step other than code, and on the code step once syncFailed is
                // true.
                leave(repo, scope, onBack)
            }
        }
    }
    IconButton(onClick = onClick) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت")
    }
}
