/*
 * Shows a form that adds a new medicine or edits the one passed as `existing`, and saves the
 * result through the repository. Each field is a Compose state seeded once from `existing` or from
 * a default, and the four cards (basics, schedule, stock, color and note) write straight into
 * those states. `save()` checks them in a fixed order, builds a `Medicine`, stores it in a
 * coroutine and only then calls `onDone`. The time list is edited through `TimeDialog`, opened by
 * setting `editingTime`. The pause and delete actions appear only when an existing medicine is
 * being edited.
 */
package ir.brilebex.app.ui.meds

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import ir.brilebex.app.data.DrugNames
import ir.brilebex.app.data.Frequency
import ir.brilebex.app.data.Meal
import ir.brilebex.app.data.MedForm
import ir.brilebex.app.data.Medicine
import ir.brilebex.app.data.Repository
import ir.brilebex.app.ui.components.AppCard
import ir.brilebex.app.ui.theme.MedColors
import ir.brilebex.app.util.Fa
import java.time.LocalDate
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Common daily dose-time layouts, in minutes since midnight. */
private val TIME_PRESETS: List<Pair<String, List<Int>>> = listOf(
    "روزی ۱ بار" to listOf(9 * 60),
    "روزی ۲ بار" to listOf(9 * 60, 21 * 60),
    "روزی ۳ بار" to listOf(8 * 60, 14 * 60, 20 * 60),
    "هر ۸ ساعت" to listOf(6 * 60, 14 * 60, 22 * 60),
    "هر ۶ ساعت" to listOf(0, 6 * 60, 12 * 60, 18 * 60),
)

/** Stepper increment per form: tablets and capsules go by halves, syrups by 2.5. */
private fun stepFor(form: MedForm): Double = when (form) {
    // Half steps for tablets and capsules: from 1.0 the minus button gives 0.5 and then turns off,
    // since 0.5 - 0.5 is not above zero.
    MedForm.TABLET, MedForm.CAPSULE -> 0.5
    // Syrups step by 2.5, and every other form falls through to 1.0.
    MedForm.SYRUP -> 2.5
    else -> 1.0
}

/**
 * With `existing` null the screen is in add mode: the title, the start-day switch and the pause
 * and delete buttons all depend on this check.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun EditMedScreen(existing: Medicine?, onDone: () -> Unit) {
    // The repository, scope and today's date are read on every recomposition, and `today` matters
    // only when a new medicine gets its start day.
    val context = LocalContext.current
    val repo = Repository.get(context)
    val scope = rememberCoroutineScope()
    val today = LocalDate.now()

    // `remember` has no key here, so all these fields are seeded once at first composition; a
    // different `existing` passed later does not reset them.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var form by remember { mutableStateOf(existing?.form ?: MedForm.TABLET) }
    // A new medicine starts at one unit per dose, in the unit of the chosen form.
    var amount by remember { mutableDoubleStateOf(existing?.amount ?: 1.0) }

    var strength by remember { mutableStateOf(existing?.strength ?: "") }
    var frequency by remember { mutableStateOf(existing?.frequency ?: Frequency.DAILY) }
    // Weekdays are held as a set so a toggle can add or remove a day, and they are written back as
    // a sorted list on save.
    var weekdays by remember { mutableStateOf(existing?.weekdays?.toSet() ?: emptySet<Int>()) }
    // The default of 2 matches the lower bound that the interval stepper clamps to.
    var interval by remember { mutableIntStateOf(existing?.intervalDays ?: 2) }
    // Times are kept sorted from the start, so row indexes, preset matching and the dialog all see
    // the same ascending order.
    var times by remember { mutableStateOf(existing?.times?.sorted() ?: listOf(9 * 60)) }
    var meal by remember { mutableStateOf(existing?.meal ?: Meal.ANY) }

    // A missing duration means open-ended, so a new medicine starts as ongoing, and the default of
    // 7 days is used only once that switch is turned off.
    var ongoing by remember { mutableStateOf(existing?.durationDays == null) }
    var duration by remember { mutableIntStateOf(existing?.durationDays ?: 7) }
    // This switch is offered only for a new medicine; for an existing one `save` keeps the stored
    // start day and ignores it.
    var startTomorrow by remember { mutableStateOf(false) }

    // Stock tracking is on exactly when the existing medicine has a stock value, and both numbers
    // are kept as editable text until `save` parses them.
    var trackStock by remember { mutableStateOf(existing?.stock != null) }
    var stockText by remember {
        mutableStateOf(existing?.stock?.let { Fa.amount(it) } ?: "")
    }
    var refillText by remember {
        mutableStateOf(existing?.refillAt?.let { Fa.amount(it) } ?: "")
    }
    // The color is stored as an index into `MedColors`, and index 0 is the default.
    var color by remember { mutableIntStateOf(existing?.color ?: 0) }
    var note by remember { mutableStateOf(existing?.note ?: "") }

    // A non-null value also opens `TimeDialog`, which is built after the Scaffold.
    var editingTime by remember { mutableStateOf<Int?>(null) } // index being edited (-1 = adding)
    // The delete dialog shows only while this is true and an existing medicine is present.
    var confirmDelete by remember { mutableStateOf(false) }
    // Only one message is held at a time, and most field edits clear it so a stale message does
    // not stay on screen.
    var error by remember { mutableStateOf<String?>(null) }

    // Validates the form, then builds and stores the medicine; the top-bar action and the bottom
    // button both call it.
    fun save() {
        val cleanName = name.trim()
        // With tracking off, both parsed values are null, so saving drops any stock and refill
        // threshold the medicine had before.
        val parsedStock = if (trackStock) Fa.parseNumber(stockText) else null
        val parsedRefill = if (trackStock) Fa.parseNumber(refillText) else null
        // The `when` reports only the first rule that fails: an empty name together with no dose
        // times shows just the name message.
        error = when {
            cleanName.isEmpty() -> "نام دارو را وارد کنید."
            // As-needed medicines are exempt from needing a dose time, because their times are
            // cleared on save anyway.
            frequency != Frequency.AS_NEEDED && times.isEmpty() -> "دست‌کم یک ساعت مصرف اضافه کنید."
            frequency == Frequency.WEEKDAYS && weekdays.isEmpty() -> "روزهای مصرف را انتخاب کنید."
            // A tracked stock must parse and be zero or more, while the refill threshold is
            // checked only when its text is not blank.
            trackStock && (parsedStock == null || parsedStock < 0.0) -> "موجودی را به عدد وارد کنید؛ مثلاً ۳۰"
            trackStock && refillText.isNotBlank() && parsedRefill == null -> "حد هشدار را به عدد وارد کنید."
            else -> null
        }
        // Returning here leaves every field as typed and shows the message above the save button.
        if (error != null) return

        // An existing medicine keeps its start day. A new one starts today or, with the switch on,
        // one epoch day later, so epoch day 19000 becomes 19001.
        val startDay = existing?.startDay
            ?: today.plusDays(if (startTomorrow) 1L else 0L).toEpochDay()
        // As-needed clears the times and the duration, while weekdays and `intervalDays` are saved
        // whatever the frequency. Times are de-duplicated and sorted once more, and the paused
        // flag and creation time carry over from `existing`.
        val med = Medicine(
            id = existing?.id ?: Repository.newId(),
            name = cleanName,
            form = form,
            amount = amount,
            strength = strength.trim(),
            times = if (frequency == Frequency.AS_NEEDED) emptyList() else times.distinct().sorted(),
            frequency = frequency,
            weekdays = weekdays.sorted(),
            intervalDays = interval,
            startDay = startDay,
            durationDays = if (ongoing || frequency == Frequency.AS_NEEDED) null else duration,
            meal = meal,
            stock = parsedStock,
            refillAt = parsedRefill,
            color = color,
            note = note.trim(),
            paused = existing?.paused ?: false,
            createdAt = existing?.createdAt ?: System.currentTimeMillis(),
        )
        // `onDone` runs only after `saveMedicine` returns, so if that call throws, the screen is
        // not closed.
        scope.launch {
            repo.saveMedicine(med)
            onDone()
        }
    }

    // The close icon calls `onDone` directly and discards unsaved edits, while the Save action
    // runs the same validation as the bottom button.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (existing == null) "افزودن دارو" else "ویرایش دارو") },
                navigationIcon = {
                    IconButton(onClick = onDone) {
                        Icon(Icons.Rounded.Close, contentDescription = "بستن")
                    }
                },
                actions = {
                    TextButton(onClick = ::save) { Text("ذخیره") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ---- Basics ----
            AppCard {
                // Every keystroke clears the error, so a fixed name hides the old message at once.
                OutlinedTextField(
                    value = name,
                    onValueChange = {
                        name = it
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("نام دارو") },
                    placeholder = { Text("مثلاً آموکسی‌سیلین") },
                )
                // Catalog names matching what is typed; a tap fills the field.
                val suggestions = DrugNames.suggest(name)
                // Suggestions are recomputed from the current name on each recomposition, and
                // tapping one replaces the whole name and clears the error.
                if (suggestions.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        suggestions.forEach { s ->
                            SuggestionChip(onClick = { name = s; error = null }, label = { Text(s) })
                        }
                    }
                }
                Label("شکل دارو")
                // Changing the form changes the step and unit but keeps the amount: a tablet dose
                // of 1.5 switched to syrup stays at 1.5, plus then gives 4.0, and minus is off
                // because 1.5 - 2.5 is below zero.
                ChipRow(MedForm.values().toList(), form, { it.label }) {
                    form = it
                }
                Label("مقدار در هر نوبت")
                // The step follows the current form through `stepFor`, and the unit text comes
                // from the form itself.
                DoseStepper(amount, stepFor(form), { amount = it }, form.unit)
                OutlinedTextField(
                    value = strength,
                    onValueChange = { strength = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("قدرت — (اختیاری) مثلاً ۵۰۰ میلی‌گرم") },
                )
            }

            // ---- Schedule ----
            AppCard {
                // The first label in a card gets no top padding, so it lines up with the card's
                // edge.
                Label("برنامهٔ مصرف", top = 0.dp)
                // The label `when` is an expression, so it must cover every `Frequency` constant,
                // and a new constant will not compile until it gets a label here.
                ChipRow(Frequency.values().toList(), frequency, { f ->
                    when (f) {
                        Frequency.DAILY -> "روزانه"
                        Frequency.WEEKDAYS -> "روزهای هفته"
                        Frequency.INTERVAL -> "چند روز یکبار"
                        Frequency.AS_NEEDED -> "عند الحاجه"
                    }
                }) {
                    // Switching frequency keeps the weekdays, interval and times chosen before, so
                    // switching back restores them.
                    frequency = it
                    error = null
                }

                // Only the weekday and interval frequencies add extra controls here; daily and
                // as-needed add none.
                when (frequency) {
                    Frequency.WEEKDAYS -> {
                        Label("روزهای مصرف")
                        // labels[i] goes with order[i]: the first column stores ISO day value 6
                        // (Saturday), then 7 (Sunday) and 1 through 5, as Medicine.weekdays uses.
                        // Change both lists together or days will be mislabelled.
                        val labels = listOf("ش", "ی", "د", "س", "چ", "پ", "ج")
                        val order = listOf(6, 7, 1, 2, 3, 4, 5)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // `selected` is read at composition, so each tap flips that day's
                            // membership in the set, and a new set triggers recomposition.
                            order.forEachIndexed { i, day ->
                                val selected = day in weekdays
                                DayToggle(labels[i], selected) {
                                    weekdays = if (selected) weekdays - day else weekdays + day
                                    error = null
                                }
                            }
                        }
                    }
                    Frequency.INTERVAL -> {
                        Label("تکرار هر")
                        // The clamp keeps the interval between 2 and 30. At 2, minus stays enabled
                        // because 1 is above zero, but the result is clamped back to 2; at 30,
                        // plus gives 31 and is clamped to 30.
                        DoseStepper(
                            value = interval.toDouble(),
                            step = 1.0,
                            onChange = { interval = it.roundToInt().coerceIn(2, 30) },
                            unit = "روز",
                            integer = true,
                        )
                    }
                    else -> Unit
                }

                // For as-needed the times stay in state but are hidden here, and `save` stores an
                // empty list in their place.
                if (frequency != Frequency.AS_NEEDED) {
                    Label("زمان‌های مصرف")
                    Text(
                        "زمان‌های مصرف مشخصی دارند، برای شروع یکی از الگوها را بزنید یا زمان دلخواه اضافه کنید.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.outlineVariant,
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // A preset is highlighted only when the times equal its list exactly:
                        // [540, 1260] lights the twice-a-day chip. Tapping a preset replaces every
                        // current time.
                        TIME_PRESETS.forEach { (label, preset) ->
                            FilterChip(
                                selected = times == preset,
                                onClick = {
                                    times = preset
                                    error = null
                                },
                                label = { Text(label) },
                            )
                        }
                    }
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.outlineVariant,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Tapping a row opens the dialog for index `i` in the sorted list, and
                        // that index is then used to replace the time.
                        times.forEachIndexed { i, m ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(MaterialTheme.shapes.medium)
                                    .background(MaterialTheme.colorScheme.surfaceContainerLow)
                                    .clickable { editingTime = i }
                                    .padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    "🕑  ${Fa.timeOfDay(m)}",
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(
                                    "✎",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                Spacer(Modifier.width(16.dp))
                                // This inner `clickable` takes the tap itself, so removing a time
                                // does not also open the row's edit dialog.
                                Text(
                                    "✕",
                                    modifier = Modifier
                                        .clickable { times = times.toMutableList().also { l -> l.removeAt(i) } }
                                        .padding(4.dp),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                        }
                        // Index -1 tells the dialog to append a new time rather than replace one.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(MaterialTheme.shapes.medium)
                                .border(
                                    1.5.dp,
                                    MaterialTheme.colorScheme.outline,
                                    MaterialTheme.shapes.medium,
                                )
                                .clickable { editingTime = -1 }
                                .padding(14.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "+  افزودن زمان",
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }

                Label("نسبت با غذا")
                // As with frequency, this `when` must cover every `Meal` constant.
                ChipRow(Meal.values().toList(), meal, { m ->
                    when (m) {
                        Meal.ANY -> "مهم نیست"
                        Meal.EMPTY -> "ناشتا"
                        Meal.BEFORE -> "قبل از غذا"
                        Meal.WITH -> "همراه غذا"
                        Meal.AFTER -> "بعد از غذا"
                    }
                }) { meal = it }

                // The start choice is shown only when adding, since `save` keeps the start day of
                // an existing medicine.
                if (existing == null) {
                    Label("شروع از تاریخ امروز")
                    SwitchRow("شروع از فردا", startTomorrow) { startTomorrow = it }
                }

                // The duration is hidden for as-needed medicines, and `save` stores no duration
                // for them whatever this shows.
                if (frequency != Frequency.AS_NEEDED) {
                    Label("مدت مصرف")
                    SwitchRow("مصرف طولانی مدت", ongoing) { ongoing = it }
                    if (!ongoing) {
                        // There is no upper clamp here. Minus turns off at 1, because 0 is not
                        // above zero, so the stepper cannot go below one day.
                        DoseStepper(
                            value = duration.toDouble(),
                            step = 1.0,
                            onChange = { duration = it.roundToInt() },
                            unit = "روز",
                            integer = true,
                        )
                    }
                }
            }

            // ---- Stock ----
            AppCard {
                Label("موجودی اولیه", top = 0.dp)
                // Turning tracking off keeps the typed texts, so turning it back on restores them,
                // but `save` ignores them while it is off.
                SwitchRow("پیگیری موجودی داروخانه", trackStock) {
                    trackStock = it
                    error = null
                }
                if (trackStock) {
                    // The suffix shows the unit of the current form, so stock is counted in the
                    // same unit as a dose.
                    OutlinedTextField(
                        value = stockText,
                        onValueChange = {
                            stockText = Fa.toLatin(it)
                            error = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("موجودی فعلی (مثلاً ۳۰)") },
                        suffix = { Text(form.unit) },
                    )
                    // The threshold is optional, and `save` only checks it when the text is not
                    // blank.
                    OutlinedTextField(
                        value = refillText,
                        onValueChange = {
                            refillText = Fa.toLatin(it)
                            error = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("آستانه هشدار موجودی — (اختیاری) مثلاً ۷") },
                    )
                }
            }

            // ---- Color & note ----
            AppCard {
                Label("رنگ دارو", top = 0.dp)
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Selection compares list indexes, and the chosen index is what gets saved.
                    MedColors.forEachIndexed { i, c ->
                        ColorDot(c, selected = i == color) { color = i }
                    }
                }
                Label("یادداشت یادآوری (اختیاری)")
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                    placeholder = { Text("مثلاً بعد از صبحانه بخور") },
                )
            }

            // This is the only place where a validation message appears; the `!!` is guarded by
            // the null check just above.
            if (error != null) {
                Text(
                    error!!,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Button(
                onClick = ::save,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) {
                Text("ذخیره")
            }

            // Pause and delete apply to the stored medicine, so they appear only in edit mode.
            if (existing != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // This saves a copy of the original `existing` with only `paused`
                                // flipped, so any unsaved field edits on the screen are dropped.
                                repo.saveMedicine(existing.copy(paused = !existing.paused))
                                onDone()
                            }
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text(if (existing.paused) "ادامهٔ مصرف" else "توقف موقت") }
                    OutlinedButton(
                        onClick = { confirmDelete = true },
                        modifier = Modifier.weight(1f),
                    ) { Text("حذف") }
                }
            }

            // Keeps the last controls above the navigation bar once the column is scrolled to its
            // end.
            Spacer(Modifier.navigationBarsPadding().height(24.dp))
        }
    }

    // Time picker dialog
    editingTime?.let { idx ->
        val sorted = times.sorted()
        // Editing starts from the current time. Adding starts four hours after the latest time,
        // wrapping past midnight: 22:00 (1320) gives 1560 % 1440 = 120, which is 02:00, and an
        // empty list starts at 09:00.
        TimeDialog(
            initial = if (idx >= 0) times[idx] else (sorted.lastOrNull()?.let { (it + 4 * 60) % (24 * 60) } ?: (9 * 60)),
            onPick = { minutes ->
                times = (if (idx >= 0) {
                    // After a replace or an append the list is de-duplicated and re-sorted, so
                    // adding 09:00 to [540] leaves [540], and the row indexes follow the new
                    // order.
                    times.mapIndexed { i, t -> if (i == idx) minutes else t }
                } else times + minutes)
                    .distinct().sorted()
                editingTime = null
                error = null
            },
            onDismiss = { editingTime = null },
        )
    }

    // Both conditions are needed, because the dialog reads the name and id of `existing`.
    if (confirmDelete && existing != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch {
                        // The medicine is deleted by id, and the screen closes only after the
                        // delete returns.
                        repo.deleteMedicine(existing.id)
                        onDone()
                    }
                }) { Text("بله") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("خیر") } },
            title = { Text("حذف ${existing.name}؟") },
            text = { Text("این کار قابل بازگشت نیست.") },
        )
    }
}

/**
 * The default 14 dp of top padding separates sections inside a card, and callers pass 0 for a
 * card's first label.
 */
@Composable
private fun Label(text: String, top: Dp = 14.dp) {
    Text(
        text,
        modifier = Modifier.padding(top = top, bottom = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
private fun SwitchRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles the switch, and the switch itself calls the same `onChange`, so either
    // tap gives the same result.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** Single-choice chips that wrap onto new lines; the settings card's choices use it too. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> ChipRow(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    // An option is highlighted when it equals `selected`. A tap only reports the option, and the
    // caller must update its state for the highlight to move.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { o ->
            FilterChip(selected = o == selected, onClick = { onSelect(o) }, label = { Text(label(o)) })
        }
    }
}

/** Minus and plus around the value; minus is off once a step would reach zero or below. */
@Composable
private fun DoseStepper(value: Double, step: Double, onChange: (Double) -> Unit, unit: String, integer: Boolean = false) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Minus works only while the result would stay above zero. Plus has no limit, so callers
        // clamp inside `onChange` where they need a maximum.
        FilledTonalIconButton(onClick = { onChange(value - step) }, enabled = value - step > 0) {
            Icon(Icons.Rounded.Remove, contentDescription = "کم کردن")
        }
        // Integer mode rounds the value for display, as with day counts; otherwise the amount
        // keeps its fraction, such as 2.5.
        Text(
            "${if (integer) Fa.num(value.roundToInt()) else Fa.amount(value)} $unit",
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        FilledTonalIconButton(onClick = { onChange(value + step) }) {
            Icon(Icons.Rounded.Add, contentDescription = "زیاد کردن")
        }
    }
}

/** A 24-hour clock picker; onPick gets minutes since midnight. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeDialog(initial: Int, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    // Minutes are split into hour and minute: 1260 becomes 21 and 0. Only the confirm button
    // reports a value, as `hour * 60 + minute`.
    val state = rememberTimePickerState(initial / 60, initial % 60, is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onPick(state.hour * 60 + state.minute) }) { Text("تأیید") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف") } },
        text = { TimePicker(state) },
    )
}

@Composable
private fun DayToggle(letter: String, on: Boolean, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // A selected day is filled with the primary color and an unselected one with the container
    // color, with matching text colors from the scheme.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(if (on) scheme.primary else scheme.surfaceContainerHigh)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            letter,
            color = if (on) scheme.onPrimary else scheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

@Composable
private fun ColorDot(color: Color, selected: Boolean, onClick: () -> Unit) {
    // The border and check mark are drawn only on the selected swatch, and the white check assumes
    // the swatch color is dark enough to show it.
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(CircleShape)
            .background(color)
            .then(
                if (selected) Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), CircleShape)
                else Modifier,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Icon(
                Icons.Rounded.Check,
                contentDescription = "انتخاب‌شده",
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        }
    }
}
