/*
 * Renders the account section of a settings screen as a composable that is called through invoke.
 * With no account, it explains optional cloud backup and shows a login button that calls onLogin.
 * With an account, it shows the phone number, the last backup time and the action buttons. Backup
 * starts a cloud run directly. Restore, logout and account deletion only write a Confirm value
 * into the shared confirm state, so whoever reads that state handles the dialog and the action.
 * The shared busy flag disables backup and restore while it is true.
 */
package ir.brilebex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.brilebex.app.data.Account
import ir.brilebex.app.data.Repository
import ir.brilebex.app.util.Fa

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the callbacks and shared state that the composable needs. busy and confirm are
 * MutableState values owned by the caller, so writes made here recompose whatever reads them
 * elsewhere.
 */
class SettingsAccountContent(
    private val account: Account?,
    private val onLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val toast: (String) -> Unit,
    private val repo: Repository,
    private val busy: MutableState<Boolean>,
    private val confirm: MutableState<Confirm?>
) {

    @Composable
    operator fun invoke(appCard: ColumnScope) {
        // A null account selects the signed-out layout, and any non-null account shows the
        // signed-in controls.
        if (account == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.CloudUpload, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(10.dp))
                Text("پشتیبان‌گیری ابری (اختیاری)", style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "با شماره موبایل وارد شوید تا اگر گوشی گم شد یا عوض شد، داروها و سابقه‌تان از بین نرود. بدون ورود هم همه‌ی امکانات کار می‌کند.",
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = onLogin,
                modifier = Modifier.fillMaxWidth(),
                content = { Text("ورود با شماره موبایل") }
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.CloudDone, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(Fa.toPersian(account.phone), style = MaterialTheme.typography.titleMedium)
                    // Copied into a local so the null check below can smart-cast it before
                    // Fa.dateTime receives it.
                    val lastBackupAt = account.lastBackupAt
                    Text(
                        if (lastBackupAt != null) {
                            "آخرین پشتیبان: " + Fa.dateTime(lastBackupAt)
                        } else {
                            "هنوز پشتیبانی گرفته نشده"
                        },
                        color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // busy.value is read during composition, so when it flips this scope recomposes
                // and both buttons change their enabled state together.
                val enabled = !busy.value
                // Keyed on scope, toast and repo, so the click lambda is rebuilt only when one of
                // them changes. Each click builds a new CloudSyncBlock from repo and hands it to
                // runCloud along with busy.
                val onBackup = remember(scope, toast, repo) {
                    {
                        runCloud(scope, busy, toast, repo, CloudSyncBlock(repo))
                    }
                }
                FilledTonalButton(
                    onClick = onBackup,
                    modifier = Modifier.weight(1f),
                    content = { Text("پشتیبان‌گیری") },
                    enabled = enabled
                )
                // Restore does not run here. The click only sets confirm to Confirm.RESTORE, so
                // nothing further happens unless the caller reacts to that value.
                val onRestore = remember {
                    {
                        confirm.value = Confirm.RESTORE
                    }
                }
                OutlinedButton(
                    onClick = onRestore,
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                    content = { Text("بازیابی") }
                )
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The logout and delete-account buttons are given no enabled flag, so unlike
                // backup and restore they stay clickable while busy is true.
                val onLogout = remember {
                    {
                        confirm.value = Confirm.LOGOUT
                    }
                }
                TextButton(
                    onClick = onLogout,
                    content = { Text("خروج") }
                )
                // The weighted spacer takes up the free width, pushing the delete button to the
                // far end of the row away from logout.
                Spacer(Modifier.weight(1f))
                val onDeleteAccount = remember {
                    {
                        confirm.value = Confirm.DELETE_ACCOUNT
                    }
                }
                TextButton(
                    onClick = onDeleteAccount,
                    content = { Text("حذف حساب") }
                )
            }
        }
    }
}
