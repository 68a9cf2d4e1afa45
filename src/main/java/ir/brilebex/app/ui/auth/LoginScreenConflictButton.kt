/*
 * Renders a text button whose click clears the shared conflict state and then launches
 * RestoreBackupEffect for this backup on the caller's scope, handing it onDone; the label comes
 * from the caller's content lambda.
 */
package ir.brilebex.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.brilebex.app.data.Repository
import ir.brilebex.app.net.BackupResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The restore runs on the passed scope, so it outlives the click but is cancelled with that scope.
 */
@Composable
internal fun LoginScreenConflictButton(
    scope: CoroutineScope,
    repo: Repository,
    backup: BackupResponse,
    onDone: (String) -> Unit,
    conflict: MutableState<BackupResponse?>,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = {
            // Close the conflict dialog before resolving it in the background
            conflict.value = null
            scope.launch { RestoreBackupEffect(repo, backup, onDone) }
         },
        content = content,
        )
}
