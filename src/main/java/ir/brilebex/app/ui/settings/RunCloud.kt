package ir.brilebex.app.ui.settings

import androidx.compose.runtime.MutableState
import ir.brilebex.app.data.Repository
import ir.brilebex.app.net.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs a cloud action in scope with busy set, and toasts its result or the error's Persian
 * message. A token the server refuses clears the account, so the card offers sign-in again.
 */
internal fun runCloud(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    toast: (String) -> Unit,
    repo: Repository,
    block: suspend () -> String,
) {
    scope.launch {
        busy.value = true
        try {
            toast(block())
        } catch (e: ApiException) {
            if (e.code == "unauthorized") repo.setAccount(null)
            toast(e.persian)
        } finally {
            busy.value = false
        }
    }
}
