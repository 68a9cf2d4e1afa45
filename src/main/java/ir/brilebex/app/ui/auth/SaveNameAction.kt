/*
 * Submits the entered name by passing all of its arguments, including the repository, token,
 * conflict and sync-failure state, unchanged to saveName.
 */
package ir.brilebex.app.ui.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.brilebex.app.data.Repository
import ir.brilebex.app.net.BackupResponse
import kotlinx.coroutines.CoroutineScope

internal fun SaveNameAction(
    scope: CoroutineScope,
    name: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    repo: Repository,
    token: MutableState<String>,
    onDone: (String) -> Unit,
    syncFailed: MutableState<Boolean>,
    context: Context,
    conflict: MutableState<BackupResponse?>,
) {
    // This function launches nothing on scope itself; saveName receives the scope and decides what
    // runs there.
    saveName(scope, name, error, loading, repo, token, onDone, syncFailed, context, conflict)
}
