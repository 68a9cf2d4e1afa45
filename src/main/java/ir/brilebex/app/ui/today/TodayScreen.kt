/*
 * Builds the Today tab from AppData: a summary ring, one card for each dose scheduled today, and a
 * section for medicines taken only as needed. The dose list and its counts come from Doses for
 * today's date, and each answer the user gives is written through the shared Repository in a
 * coroutine; the caller's new data then redraws the list. A dose's status comes from its log, and
 * an unanswered dose past its time shows as missed by comparison with the clock read at
 * composition.
 */
package ir.brilebex.app.ui.today

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ir.brilebex.app.data.AppData
import ir.brilebex.app.data.DoseStatus
import ir.brilebex.app.data.Doses
import ir.brilebex.app.data.Frequency
import ir.brilebex.app.data.Repository
import ir.brilebex.app.ui.components.AppCard
import ir.brilebex.app.ui.components.MedIcon
import ir.brilebex.app.ui.components.Pill
import ir.brilebex.app.ui.components.ProgressRing
import ir.brilebex.app.ui.components.SectionTitle
import ir.brilebex.app.ui.meds.EmptyMeds
import ir.brilebex.app.ui.theme.Success
import ir.brilebex.app.util.Fa
import ir.brilebex.app.util.Jalali
import java.time.LocalDate
import kotlinx.coroutines.launch

/** Today tab: the day's progress, its doses in time order to answer, and as-needed medicines. */
@Composable
fun TodayScreen(
    data: AppData,
    canNotify: Boolean,
    onRequestNotifications: () -> Unit,
    onAdd: () -> Unit,
    onOpenMed: (String) -> Unit,
    padding: PaddingValues,
) {
    // Nothing here is remembered: every value below is recomputed on each recomposition, so the
    // list follows whatever data the caller passes.
    val repo = Repository.get(LocalContext.current)
    val scope = rememberCoroutineScope()
    val today = LocalDate.now()
    // now is read once per composition, so a dose turns from pending to missed only when something
    // recomposes the screen.
    val now = System.currentTimeMillis()
    val doses = Doses.on(data, today)
    val stats = Doses.dayStats(data, today)
    // As-needed medicines get their own section below; their logs are sorted by minute so each
    // medicine's entries run earliest first.
    val asNeeded = data.medicines.filter { it.frequency == Frequency.AS_NEEDED }
    val asNeededLogs = Doses.asNeededLogs(data, today).sortedBy { it.minute }

    LazyColumn(
        contentPadding = PaddingValues(
            start = 16.dp, end = 16.dp,
            top = padding.calculateTopPadding() + 8.dp,
            bottom = padding.calculateBottomPadding() + 88.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The notification warning comes first and shows even when there are no medicines.
        if (!canNotify) item {
            AppCard(containerColor = MaterialTheme.colorScheme.errorContainer) {
                Text("اعلان‌ها خاموش است", style = MaterialTheme.typography.titleSmall)
                Text("بدون اجازهٔ اعلان، یادآوری داروها نمایش داده نمی‌شود.", style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = onRequestNotifications) { Text("روشن کردن اعلان‌ها") }
            }
        }
        // With no medicines the list ends with the shared empty prompt; return@LazyColumn leaves
        // only the item builder, not the composable.
        if (data.medicines.isEmpty()) {
            item { EmptyMeds(onAdd) }
            return@LazyColumn
        }
        item {
            AppCard(containerColor = MaterialTheme.colorScheme.primaryContainer) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The ratio feeds both the ring and the text: 0.75 draws a 270° arc and reads
                    // 75, and toInt truncates, so 0.666 reads 66.
                    ProgressRing(stats.ratio, 72.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)) {
                        Text(Fa.percent((stats.ratio * 100).toInt()), style = MaterialTheme.typography.titleSmall)
                    }
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text(Jalali.long(today), style = MaterialTheme.typography.titleMedium)
                        // A day with no scheduled doses gets its own line instead of a count of
                        // zero out of zero.
                        Text(
                            if (stats.total == 0) "امروز نوبتی ندارید"
                            else "${Fa.num(stats.taken)} نوبت از ${Fa.num(stats.total)} نوبت مصرف شد",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
        // Each dose's key must be unique among the day's doses, as LazyColumn rejects duplicate
        // keys.
        items(doses, key = { it.key }) { d ->
            AppCard(modifier = Modifier.clickable { onOpenMed(d.med.id) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MedIcon(d.med.form, d.med.color)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(d.med.name, style = MaterialTheme.typography.titleMedium)
                        Text("${Fa.timeOfDay(d.minute)} · ${d.med.doseText}", style = MaterialTheme.typography.bodyMedium)
                    }
                    when {
                        // A recorded answer wins over timing; only an unanswered dose is tested
                        // against now for missed, and anything else is pending.
                        d.status == DoseStatus.TAKEN -> Pill("مصرف شد", Success)
                        d.status == DoseStatus.SKIPPED -> Pill("رد شد", MaterialTheme.colorScheme.outline)
                        d.isMissed(now) -> Pill("جا ماند", MaterialTheme.colorScheme.error)
                        else -> Pill("در انتظار", MaterialTheme.colorScheme.primary)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An answered dose offers only undo, which clears its log (and refunds stock).
                    if (d.status == null) {
                        // Taken and skipped both pass the dose's medicine, epoch-day and minute,
                        // the slot that identifies its log.
                        Button(onClick = { scope.launch { repo.setDose(d.med.id, d.day, d.minute, DoseStatus.TAKEN) } }) {
                            Text("مصرف کردم")
                        }
                        OutlinedButton(onClick = { scope.launch { repo.setDose(d.med.id, d.day, d.minute, DoseStatus.SKIPPED) } }) {
                            Text("رد کردن")
                        }
                    } else {
                        TextButton(onClick = { scope.launch { repo.setDose(d.med.id, d.day, d.minute, null) } }) {
                            Text("بازگرداندن")
                        }
                    }
                }
            }
        }
        // The heading appears only when there is at least one as-needed medicine.
        if (asNeeded.isNotEmpty()) item { SectionTitle("داروهای در صورت نیاز") }
        items(asNeeded, key = { it.id }) { m ->
            AppCard(modifier = Modifier.clickable { onOpenMed(m.id) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MedIcon(m.form, m.color)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(m.name, style = MaterialTheme.typography.titleMedium)
                        Text(m.doseText, style = MaterialTheme.typography.bodyMedium)
                    }
                    // Only the id is passed, so the logged time and amount are decided inside the
                    // repository.
                    Button(onClick = { scope.launch { repo.logAsNeeded(m.id) } }) { Text("الان مصرف کردم") }
                }
                // Today's logs of this medicine, each removable (its amount goes back to stock).
                asNeededLogs.filter { it.medId == m.id }.forEach { log ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each entry shows just its minute of day; two logs in the same minute
                        // appear as two rows.
                        Text("مصرف در ساعت ${Fa.timeOfDay(log.minute)}", Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium)
                        // The whole log is passed so the repository can remove that exact entry.
                        IconButton(onClick = { scope.launch { repo.removeAsNeeded(log) } }) {
                            Icon(Icons.Rounded.Delete, contentDescription = "حذف")
                        }
                    }
                }
            }
        }
    }
}
