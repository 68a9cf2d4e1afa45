/*
 * Restores a backup by importing its data into the repository. It then marks the repository ready
 * with the backup's timestamp and reports a fixed message through onDone.
 */
package ir.brilebex.app.ui.auth

import ir.brilebex.app.data.Repository
import ir.brilebex.app.net.BackupResponse

internal suspend fun RestoreBackupEffect(
    repo: Repository,
    backup: BackupResponse,
    onDone: (String) -> Unit,
) {
    repo.importJson(backup.data)
    // Runs only after importJson returns without throwing.
    markReady(repo, backup.updatedAt)
    onDone("\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u067e\u0634\u062a\u06cc\u0628\u0627\u0646 \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0634\u062f.")
}
