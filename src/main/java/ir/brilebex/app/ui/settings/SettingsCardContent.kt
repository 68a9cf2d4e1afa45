/*
 * Renders the settings card body inside the caller's Column: a name row, two minute pickers and a
 * test-notification button. The name row only sets the caller-owned editName flag. Each picker
 * writes its choice to the repository in a coroutine on the passed scope. The highlighted chips
 * are read from the settings snapshot, so a new choice shows only after the caller recomposes with
 * updated Settings.
 */
package ir.brilebex.app.ui.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.brilebex.app.data.Repository
import ir.brilebex.app.data.Settings
import ir.brilebex.app.reminder.Notifications
import ir.brilebex.app.ui.meds.ChipRow
import ir.brilebex.app.util.Fa
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the settings card: the user's name (tap to edit), the follow-up
 * and snooze choices, and a button that sends a test notification.
 */
@Composable
internal fun ColumnScope.SettingsCardContent(
    settings: Settings,
    scope: CoroutineScope,
    repo: Repository,
    canNotify: Boolean,
    context: Context,
    toast: (String) -> Unit,
    onRequestNotifications: () -> Unit,
    editName: MutableState<Boolean>
) {
    // The whole row is clickable, so tapping the icon, the name or the trailing edit label all set
    // the flag; no editor is drawn here.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { editName.value = true }
            .padding(vertical = 4.dp)
    ) {
        Icon(Icons.Rounded.Person, null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        // weight(1f) takes the leftover width, which keeps the edit label pinned to the row's end.
        Column(Modifier.weight(1f)) {
            Text("نام شما", style = MaterialTheme.typography.titleSmall)
            val n = settings.name
            // A blank name, including one of only whitespace, shows a placeholder instead of an
            // empty line.
            Text(if (n.isBlank()) "وارد نشده" else n, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        }
        Text("ویرایش", color = MaterialTheme.colorScheme.primary)
    }
    HorizontalDivider(Modifier.padding(vertical = 12.dp))
    Text("یادآوری دوباره اگر ثبت نکردید", style = MaterialTheme.typography.titleSmall)
    // Zero is the off choice and gets its own label; 10, 15 and 30 are shown as minutes with
    // digits formatted by Fa.num.
    ChipRow(
        options = listOf(0, 10, 15, 30),
        selected = settings.followUpMinutes,
        label = { if (it == 0) "خاموش" else "${Fa.num(it)} دقیقه" },
        onSelect = { scope.launch { repo.setFollowUpMinutes(it) } }
    )
    Spacer(Modifier.height(12.dp))
    Text("دکمه‌ی «بعداً» چقدر عقب بیندازد", style = MaterialTheme.typography.titleSmall)
    // Unlike the follow-up picker, snooze has no off choice, so every option is a positive minute
    // count.
    ChipRow(
        options = listOf(5, 10, 15, 30),
        selected = settings.snoozeMinutes,
        label = { "${Fa.num(it)} دقیقه" },
        onSelect = { scope.launch { repo.setSnoozeMinutes(it) } }
    )
    Spacer(Modifier.height(12.dp))
    // Without notification permission, the button calls onRequestNotifications instead of sending
    // a notification, and no toast is shown.
    OutlinedButton(
        onClick = {
            if (canNotify) { Notifications.showTest(context); toast("اعلان آزمایشی ارسال شد.") }
            else onRequestNotifications()
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text("ارسال اعلان آزمایشی") }
}
