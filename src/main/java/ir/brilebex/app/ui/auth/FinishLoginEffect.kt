/*
 * Runs the last login step through finish and then clears the loading flag in a finally block, so
 * loading ends whether finish returns, throws or is cancelled.
 */
package ir.brilebex.app.ui.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.brilebex.app.data.Repository
import ir.brilebex.app.net.BackupResponse

internal suspend fun FinishLoginEffect(
    repo: Repository,
    onDone: (String) -> Unit,
    syncFailed: MutableState<Boolean>,
    token: MutableState<String>,
    error: MutableState<String?>,
    context: Context,
    conflict: MutableState<BackupResponse?>,
    loading: MutableState<Boolean>,
) {
    try {
        // All login state except loading is handed to finish, which alone decides how token,
        // error, conflict and syncFailed change.
        finish(repo, onDone, syncFailed, token, error, context, conflict)
    } finally {
        loading.value = false
    }
}
