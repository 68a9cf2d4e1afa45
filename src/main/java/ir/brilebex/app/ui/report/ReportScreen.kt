/*
 * Builds the report tab: it counts past-due doses per day and per medicine over a chosen number of
 * days, then shows that as a summary ring, a bar chart and per-medicine rows, plus the latest and
 * recent vital readings. computeStats walks the date range once and produces the Stats that
 * SummaryCard, ChartCard, MedStatRow and buildReportText all read, so the screen and the shared
 * text report show the same numbers. Vital readings come straight from AppData, independent of the
 * medicine stats, and are added or deleted through Repository in coroutines. VitalDialog validates
 * input before handing a new Vital back to ReportScreen, which stores it and closes the dialog.
 */
package ir.brilebex.app.ui.report

import android.content.Intent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ir.brilebex.app.data.AppData
import ir.brilebex.app.data.DoseStatus
import ir.brilebex.app.data.Doses
import ir.brilebex.app.data.Repository
import ir.brilebex.app.data.Vital
import ir.brilebex.app.data.VitalType
import ir.brilebex.app.ui.components.AppCard
import ir.brilebex.app.ui.components.MedIcon
import ir.brilebex.app.ui.components.Pill
import ir.brilebex.app.ui.components.ProgressRing
import ir.brilebex.app.ui.meds.ChipRow
import ir.brilebex.app.ui.meds.scheduleSummary
import ir.brilebex.app.ui.theme.Success
import ir.brilebex.app.util.Fa
import ir.brilebex.app.util.Jalali

import kotlinx.coroutines.launch

/** Report tab: adherence summary with streak, daily bar chart, per-medicine adherence and the vitals log. */

private fun computeStats(data: AppData, range: Range, now: Long): Stats {
    // Bars are appended in date order from range.start, so bars.first() is the oldest day and
    // bars.last() the newest.
    val bars = ArrayList<DayBar>()
    // The IntArray is indexed 0 = due, 1 = taken, 2 = skipped. LinkedHashMap keeps medicines in
    // first-seen order until the final sort by name.
    val perMed = LinkedHashMap<String, IntArray>() // due, taken, skipped
    var date = range.start
    // The loop is inclusive of range.end because it stops only once date is after it.
    while (!date.isAfter(range.end)) {
        // Only doses whose due time has passed are counted, so later doses of today do not pull
        // adherence down before they are due.
        val doses = Doses.on(data, date).filter { it.dueAt <= now }
        // Example: three doses already due today, two of them taken, gives DayBar(today, 3, 2).
        bars.add(DayBar(date, doses.size, doses.count { it.status == DoseStatus.TAKEN }))
        for (d in doses) {
            // Each medicine gets a zeroed counter array the first time one of its doses appears.
            val a = perMed.getOrPut(d.med.id) { IntArray(3) }
            a[0]++
            if (d.status == DoseStatus.TAKEN) a[1]++
            if (d.status == DoseStatus.SKIPPED) a[2]++
        }
        date = date.plusDays(1)
    }
    // Medicines that data.medicine(id) no longer finds are dropped, so their counts vanish from
    // the per-medicine list.
    val meds = perMed.mapNotNull { (id, a) ->
        data.medicine(id)?.let { MedStat(it, a[0], a[1], a[2]) }
    }.sortedBy { it.med.name }
    return Stats(bars, meds)
}

@Composable
fun ReportScreen(data: AppData, contentPadding: PaddingValues) {
    val context = LocalContext.current
    val repo = Repository.get(context)
    val scope = rememberCoroutineScope()
    // The chosen day count survives configuration changes and starts at 7.
    var days by rememberSaveable { mutableIntStateOf(7) }
    var addVital by remember { mutableStateOf(false) }

    // The range is rebuilt only when days changes.
    val range = remember(days) { Range(days) }
    // The current time is read once per recomputation, so stats refresh only when data or days
    // change, not as the clock moves.
    val stats = remember(data, days) { computeStats(data, range, System.currentTimeMillis()) }
    val streak = remember(data) { Doses.streak(data) }

    LazyColumn(
        contentPadding = PaddingValues(
            start = 16.dp, end = 16.dp,
            top = contentPadding.calculateTopPadding() + 8.dp,
            bottom = contentPadding.calculateBottomPadding() + 24.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // DaysSelector receives the current count and a callback that writes the new value back
        // into days, which triggers the range and stats recomputation.
        item { DaysSelector(days) { days = it } }

        // With no medicines only a placeholder replaces the adherence section; the vitals section
        // below is still shown.
        if (data.medicines.isEmpty()) {
            item {
                Text(
                    "داده‌ای برای گزارش نیست. بعد از افزودن دارو و زمان‌بندی و شروع مصرف، اینجا آمار نمایش داده می‌شود.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            item { SummaryCard(stats, streak) }
            item { ChartCard(stats.bars, days) }
            if (stats.meds.isNotEmpty()) {
                item { Text("پایبندی هر دارو", style = MaterialTheme.typography.titleSmall) }
                // Keys by medicine id so rows keep their identity when the list re-sorts or
                // changes.
                items(stats.meds, key = { it.med.id }) { MedStatRow(it) }
            }
            item {
                // Shares the plain-text report through the system chooser, built from the same
                // stats and range shown on screen.
                OutlinedButton(
                    onClick = {
                        val send = Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, buildReportText(data, stats, range))
                        context.startActivity(Intent.createChooser(send, null))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("اشتراک‌گذاری گزارش") }
            }
        }

        item {
            OutlinedButton(onClick = { addVital = true }, modifier = Modifier.fillMaxWidth()) {
                Text("ثبت عدد جدید")
            }
        }

        // For each vital type, in enum order, this picks the reading with the latest timestamp;
        // types with no readings are skipped.
        val latestVitals = VitalType.entries.mapNotNull { t -> data.vitals.filter { it.type == t }.maxByOrNull { it.at } }
        if (latestVitals.isEmpty()) {
            item {
                Text(
                    "ثبت وزن، قند، اکسیژن یا دما: با دکمهٔ «ثبت عدد جدید» بالا اضافه کنید.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(latestVitals) { VitalTile(it) }
                }
            }
            item { Text("ثبت‌های اخیر", style = MaterialTheme.typography.titleSmall) }
            // Lists at most the 15 newest readings across all types, keyed by reading id.
            items(data.vitals.sortedByDescending { it.at }.take(15), key = { it.id }) { v ->
                AppCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${v.type.label}: ${vitalValue(v)}", style = MaterialTheme.typography.titleSmall)
                            Text(Fa.dateTime(v.at), color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall)
                        }
                        // Deletion runs in the composition's coroutine scope; the row disappears
                        // once the updated data flows back in.
                        IconButton(onClick = { scope.launch { repo.deleteVital(v.id) } }) {
                            Icon(Icons.Rounded.Delete, contentDescription = null)
                        }
                    }
                }
            }
        }
    }

    // The dialog closes as soon as Save is accepted; storing the reading continues in the
    // background coroutine.
    if (addVital) {
        VitalDialog(
            onSave = { v -> scope.launch { repo.addVital(v) }; addVital = false },
            onDismiss = { addVital = false },
        )
    }
}

/** The day-range choices; picking one hands its day count to onSelect. */
@Composable
private fun DaysSelector(days: Int, onSelect: (Int) -> Unit) {
    ChipRow(options = listOf(7, 30, 90), selected = days, label = { "${Fa.num(it)} روز" }, onSelect = onSelect)
}

@Composable
private fun SummaryCard(stats: Stats, streak: Int) {
    AppCard(containerColor = MaterialTheme.colorScheme.primaryContainer) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // percent is on a 0 to 100 scale, so it is divided by 100 for the ring's 0 to 1
            // progress.
            ProgressRing(
                progress = stats.percent / 100f,
                size = 92.dp,
                trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.18f),
            ) {
                Text(Fa.percent(stats.percent), style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text("پایبندی به درمان", style = MaterialTheme.typography.titleMedium)
                // The zero-due case gets its own message instead of a "0 of 0" count.
                Text(
                    if (stats.due == 0) "هنوز نوبتی در این بازه نبوده"
                    else "${Fa.num(stats.taken)} نوبت از ${Fa.num(stats.due)} نوبت مصرف شد",
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The streak pill appears only for a streak of at least one day.
                if (streak > 0) {
                    Spacer(Modifier.height(8.dp))
                    Pill(text = "${Fa.num(streak)} روز پیاپی کامل", color = MaterialTheme.colorScheme.tertiary,
                        icon = Icons.Rounded.LocalFireDepartment)
                }
            }
        }
    }
}

@Composable
private fun ChartCard(bars: List<DayBar>, days: Int) {
    val scheme = MaterialTheme.colorScheme
    AppCard {
        Text("روند روزانه", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(12.dp))
        val chartBars = bars.reversed() // newest day is drawn leftmost
        Canvas(Modifier.fillMaxWidth().height(120.dp)) {
            val n = chartBars.size
            // Each day gets an equal column. Example: width 700 with 7 bars gives colW 100 and
            // barW 45, so the first bar starts at x = 27.5, centred in its column.
            val colW = size.width / n
            // Narrower bars are used for the week view, wider ones when many days share the width.
            val barW = colW * if (days <= 7) 0.45f else 0.6f
            chartBars.forEachIndexed { i, b ->
                val x = i * colW + (colW - barW) / 2f
                // A faint full-height rounded track is drawn for every day, including days with
                // nothing due.
                drawRoundRect(scheme.primary.copy(alpha = 0.1f), Offset(x, 0f), Size(barW, size.height),
                    cornerRadius = CornerRadius(barW / 2))
                // Days with nothing due or nothing taken show only the track.
                if (b.due > 0 && b.taken > 0) {
                    // The fill is proportional to taken/due and is float arithmetic because
                    // size.height is a Float. Example: height 120, 2 of 3 taken gives h = 80,
                    // drawn from y = 40 down.
                    val h = size.height * b.taken / b.due
                    // A fully taken day uses the success colour and a partial day uses the primary
                    // colour.
                    drawRoundRect(if (b.taken == b.due) Success else scheme.primary, Offset(x, size.height - h),
                        Size(barW, h), cornerRadius = CornerRadius(barW / 2))
                }
            }
        }
        if (days <= 7) {
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth()) {
                // Labels iterate bars oldest first. The Row places them by layout direction, while
                // the Canvas draws in fixed left-to-right pixels, so they line up when the layout
                // is right-to-left.
                bars.forEach {
                    Text(Jalali.weekdayLetter(it.date.dayOfWeek), modifier = Modifier.weight(1f),
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                }
            }
        } else {
            // For ranges longer than a week, only the first and last dates are labelled, at the
            // row's start and end.
            Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                Text(Jalali.short(bars.first().date), color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.weight(1f))
                Text(Jalali.short(bars.last().date), color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun MedStatRow(s: MedStat) {
    // A medicine with nothing due shows 0 rather than dividing by zero.
    val frac = if (s.due == 0) 0f else s.taken.toFloat() / s.due
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MedIcon(form = s.med.form, color = s.med.color, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Row {
                    Text(s.med.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                    // The percentage is truncated, not rounded: 2 of 3 taken shows 66.
                    Text(Fa.percent((100 * frac).toInt()), style = MaterialTheme.typography.titleSmall)
                }
                Spacer(Modifier.height(6.dp))
                LinearProgressIndicator(
                    progress = { frac },
                    modifier = Modifier.fillMaxWidth().height(8.dp),
                    color = if (frac >= 0.999f) Success else MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                    drawStopIndicator = {},
                )
                Spacer(Modifier.height(4.dp))
                // Missed counts due doses that were neither taken nor skipped. Example: 10 due, 7
                // taken and 1 skipped gives 2 missed.
                val missed = s.due - s.taken - s.skipped
                Text(
                    "مصرف ${Fa.num(s.taken)} · رد ${Fa.num(s.skipped)} · جامانده ${Fa.num(missed)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun VitalTile(v: Vital) {
    // The fixed width keeps the tiles uniform inside the horizontal LazyRow.
    AppCard(modifier = Modifier.width(160.dp)) {
        Text(v.type.label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        // The number and the unit are shown on separate lines, so the value is formatted without
        // the unit here.
        Text(vitalValue(v, withUnit = false), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineSmall)
        Text(v.type.unit, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text(Fa.dateTime(v.at), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

private fun vitalValue(v: Vital, withUnit: Boolean = true): String {
    // Blood pressure is wrapped in LTR isolate marks so "high/low" keeps its order in RTL text.
    val s = if (v.type == VitalType.BLOOD_PRESSURE && v.v2 != null) {
        "\u2066${Fa.amount(v.v1)}/${Fa.amount(v.v2)}\u2069"
    } else Fa.amount(v.v1)
    // Blood pressure without a second value falls through to showing v1 alone. When withUnit is
    // true, the unit follows after a space.
    return if (withUnit) "$s ${v.type.unit}" else s
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun VitalDialog(onSave: (Vital) -> Unit, onDismiss: () -> Unit) {
    // Dialog state uses remember, not rememberSaveable, so each time the dialog opens it resets to
    // blood pressure with empty fields.
    var type by remember { mutableStateOf(VitalType.BLOOD_PRESSURE) }
    var v1 by remember { mutableStateOf("") }
    var v2 by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // isBp is recomputed on every recomposition, so switching chips immediately shows or hides the
    // second field and changes validation.
    val isBp = type == VitalType.BLOOD_PRESSURE

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val a = Fa.parseNumber(v1)
                val b = if (isBp) Fa.parseNumber(v2) else null
                if (a == null || a <= 0 || (isBp && (b == null || b <= 0))) {
                    error = "عدد را درست وارد کنید."
                } else {
                    // The new reading gets a fresh id, the current time and the trimmed note.
                    // Closing the dialog is left to the caller's onSave.
                    onSave(Vital(Repository.newId(), type, a, b, System.currentTimeMillis(), note.trim()))
                }
            }) { Text("ثبت") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف") } },
        title = { Text("ثبت عدد جدید") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Selecting a chip also clears any validation error shown for the previous type.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    VitalType.entries.forEach { t ->
                        FilterChip(
                            selected = type == t,
                            onClick = { type = t; error = null },
                            label = { Text(t.label) },
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Editing either value clears the error so the message does not linger after a
                    // correction.
                    OutlinedTextField(
                        value = v1, onValueChange = { v1 = it; error = null },
                        modifier = Modifier.weight(1f),
                        label = { Text(if (isBp) "فشار بالا" else type.label) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                    if (isBp) {
                        OutlinedTextField(
                            value = v2, onValueChange = { v2 = it; error = null },
                            modifier = Modifier.weight(1f), label = { Text("فشار پایین") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                        )
                    }
                }
                // The note is never validated and may stay empty.
                OutlinedTextField(
                    value = note, onValueChange = { note = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("یادداشت (اختیاری)") }, placeholder = { Text("مثلاً: ناشتا") }, singleLine = true,
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}

/** Builds the shareable plain-text report. */
private fun buildReportText(data: AppData, stats: Stats, range: Range): String = buildString {
    appendLine("گزارش مصرف دارو — دارویار")
    // The name line is written only when a non-blank name is set.
    if (data.settings.name.isNotBlank()) appendLine("نام: ${data.settings.name}")
    appendLine("بازه: ${Jalali.long(range.start)} تا ${Jalali.long(range.end)}")
    appendLine("پایبندی کلی: ${Fa.percent(stats.percent)} (${Fa.num(stats.taken)} از ${Fa.num(stats.due)} نوبت)")
    appendLine()
    appendLine("داروها:")
    // Medicines finished by the end of the range are left out. Paused ones are kept and marked.
    data.medicines.filter { !it.isFinished(range.end) }.forEach { m ->
        val st = stats.meds.firstOrNull { it.med.id == m.id }
        // Per-medicine adherence uses integer division: 7 of 9 gives 77. Medicines with no due
        // doses in the range get no adherence suffix.
        val pct = st?.let { if (it.due == 0) null else it.taken * 100 / it.due }
        append("• ${m.name}")
        if (m.strength.isNotBlank()) append(" ${Fa.toPersian(m.strength)}")
        append(" — ${m.doseText}، ${scheduleSummary(m)}")
        if (m.paused) append(" (متوقف)")
        if (pct != null) append(" — پایبندی ${Fa.percent(pct)}")
        appendLine()
    }
    // This uses the same latest-per-type selection as the on-screen tiles, so the shared text
    // matches what the user sees.
    val latestVitals = VitalType.entries.mapNotNull { t -> data.vitals.filter { it.type == t }.maxByOrNull { it.at } }
    if (latestVitals.isNotEmpty()) {
        appendLine()
        appendLine("آخرین علائم حیاتی:")
        latestVitals.forEach { appendLine("• ${it.type.label}: ${vitalValue(it)} (${Fa.dateTime(it.at)})") }
    }
}
