/*
 * Builds the settings tab from the AppData it is given and writes every change through the shared
 * Repository in coroutines on the composition's scope. The account, general and reliability cards
 * are drawn by helpers that get the same repo, scope, toast and dialog state, so a confirmation
 * requested in any of them opens the one dialog at the end of this function. Permission states are
 * held locally and read again on each resume, because the user changes them in system screens.
 * Cloud actions go through runCloud, which sets busy and reports by toast; the file backup uses
 * the document picker contracts.
 */
package ir.brilebex.app.ui.settings

import android.os.PowerManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import ir.brilebex.app.data.AppData
import ir.brilebex.app.data.Repository
import ir.brilebex.app.net.Api
import ir.brilebex.app.net.CloudSync
import ir.brilebex.app.reminder.Notifications
import ir.brilebex.app.reminder.ReminderScheduler
import ir.brilebex.app.ui.components.AppCard
import ir.brilebex.app.ui.components.SectionTitle
import ir.brilebex.app.ui.meds.ChipRow
import ir.brilebex.app.ui.updateSettingsName
import kotlinx.coroutines.launch

/** Settings tab: account, reminders, their reliability, appearance and the file backup. */
@Composable
fun SettingsScreen(
    data: AppData,
    onLogin: () -> Unit,
    onRequestNotifications: () -> Unit,
    toast: (String) -> Unit,
    padding: PaddingValues,
) {
    val context = LocalContext.current
    // Writes go through repo while what is drawn comes from data, so a write shows up once the
    // caller passes the new data.
    val repo = Repository.get(context)
    val scope = rememberCoroutineScope()
    // busy is shared with runCloud, which holds it true for the length of each cloud action.
    val busy = remember { mutableStateOf(false) }
    // The action awaiting confirmation; a non-null value opens the dialog below, and both dialog
    // buttons set it back to null.
    val confirm = remember { mutableStateOf<Confirm?>(null) }
    // True opens the name dialog below; it is handed to the general card.
    val editName = remember { mutableStateOf(false) }

    // What the system allows is read again on each resume, after the user comes back from its
    // settings screens.
    fun batteryFree() = context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true
    // The initial reads give values for the first composition, and remember keeps them across
    // recompositions; the resume effect below refreshes them.
    var canNotify by remember { mutableStateOf(Notifications.canPost(context)) }
    var canExact by remember { mutableStateOf(ReminderScheduler.canScheduleExact(context)) }
    var batteryFree by remember { mutableStateOf(batteryFree()) }
    // These vars are Compose state, so assigning them recomposes the rows that read them and a
    // permission granted in system settings shows as on when the user returns.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        canNotify = Notifications.canPost(context)
        canExact = ReminderScheduler.canScheduleExact(context)
        batteryFree = batteryFree()
    }

    // CreateDocument lets the user choose where the JSON goes; a null uri means the picker was
    // cancelled and nothing is written or toasted.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) {
            // use closes the stream after the export is written; toByteArray encodes it as UTF-8.
            context.contentResolver.openOutputStream(uri)?.use { it.write(repo.exportJson().toByteArray()) }
            toast("اطلاعات در فایل ذخیره شد.")
        }
    }
    // Import runs in the screen's coroutine scope; a null stream and a file that importJson
    // rejects both end in the not-a-backup toast.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            val text = context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
            toast(if (text != null && repo.importJson(text)) "اطلاعات از فایل بازیابی شد." else "این فایل نسخه‌ی پشتیبان دارویار نیست.")
        }
    }

    LazyColumn(
        contentPadding = PaddingValues(
            start = 16.dp, end = 16.dp,
            top = padding.calculateTopPadding() + 8.dp,
            bottom = padding.calculateBottomPadding() + 24.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            AppCard(containerColor = MaterialTheme.colorScheme.primaryContainer) {
                // SettingsAccountContent returns a ColumnScope lambda, invoked here with the
                // card's column as its receiver.
                SettingsAccountContent(data.account, onLogin, scope, toast, repo, busy, confirm)(this)
            }
        }
        item {
            SectionTitle("عمومی")
            AppCard {
                SettingsCardContent(data.settings, scope, repo, canNotify, context, toast, onRequestNotifications, editName)
            }
        }
        // The reliability card gets the three resume-refreshed states, so its rows update after a
        // return from system settings.
        item { ReminderReliabilityItem(canNotify, onRequestNotifications, canExact, context, batteryFree) }
        item {
            SectionTitle("ظاهر")
            AppCard {
                Text("پوسته", style = MaterialTheme.typography.titleSmall)
                // theme: 0 system, 1 light, 2 dark.
                ChipRow(
                    options = listOf(0, 1, 2),
                    selected = data.settings.theme,
                    label = { listOf("سیستم", "روشن", "تیره")[it] },
                    onSelect = { t -> scope.launch { repo.updateSettings { it.copy(theme = t) } } },
                )
                // The row and the switch each toggle large text: a tap on the row calls
                // toggleLargeText, while the switch passes its new value to setLargeText.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clickable { scope.launch { toggleLargeText(repo) } },
                ) {
                    Text("متن بزرگ‌تر", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                    Switch(checked = data.settings.largeText, onCheckedChange = { scope.launch { setLargeText(repo, it) } })
                }
            }
        }
        item {
            SectionTitle("پشتیبان در فایل")
            AppCard {
                Text(
                    "همه‌ی داروها، سابقه و تنظیمات را در یک فایل نگه دارید و بعداً از همان فایل بازیابی کنید.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The file name is only a suggestion; the user can change it in the picker.
                    OutlinedButton(onClick = { exportLauncher.launch("brilebex-backup.json") }, modifier = Modifier.weight(1f)) {
                        Text("ذخیره در فایل")
                    }
                    // Import goes through the confirm dialog before the picker opens, while export
                    // needs no confirmation.
                    OutlinedButton(onClick = { confirm.value = Confirm.IMPORT }, modifier = Modifier.weight(1f)) {
                        Text("بازیابی از فایل")
                    }
                }
            }
        }
    }

    // Only one confirmation shows at a time; the Confirm value supplies its title, body and button
    // text, and whether that button is drawn in the error colour.
    confirm.value?.let { c ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text(c.title) },
            text = { Text(c.body) },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = null
                    when (c) {
                        // Restore runs through runCloud, so an unauthorized answer also signs the
                        // user out; false from restore becomes the nothing-on-server message.
                        Confirm.RESTORE -> runCloud(scope, busy, toast, repo) {
                            if (CloudSync.restore(repo)) "اطلاعات از فضای ابری بازیابی شد." else "پشتیبانی روی سرور پیدا نشد."
                        }
                        // Logging out only clears the local account, with no server call.
                        Confirm.LOGOUT -> scope.launch { repo.setAccount(null) }
                        // The server is asked first: if deleteAccount throws, runCloud's catch
                        // skips the setAccount below and the account stays unless the error was
                        // unauthorized; with no account the call is skipped.
                        Confirm.DELETE_ACCOUNT -> runCloud(scope, busy, toast, repo) {
                            repo.current.account?.let { Api.deleteAccount(it.token) }
                            repo.setAccount(null)
                            "حساب حذف شد."
                        }
                        Confirm.IMPORT -> importLauncher.launch(arrayOf("*/*"))
                    }
                }) {
                    Text(c.confirm, color = if (c.danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
                }
            },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text("انصراف") } },
        )
    }

    // The name's remember lives only while the dialog is in the composition, so each opening
    // starts again from the saved name.
    if (editName.value) {
        var name by remember { mutableStateOf(data.settings.name) }
        // Saving trims the spaces around the name and closes the dialog without waiting for the
        // write.
        AlertDialog(
            onDismissRequest = { editName.value = false },
            title = { Text("نام شما") },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { repo.updateSettingsName(name.trim()) }
                    editName.value = false
                }) { Text("ذخیره") }
            },
            dismissButton = { TextButton(onClick = { editName.value = false }) { Text("انصراف") } },
        )
    }
}
