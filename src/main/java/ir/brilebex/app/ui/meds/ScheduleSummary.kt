package ir.brilebex.app.ui.meds

import ir.brilebex.app.data.Frequency
import ir.brilebex.app.data.Medicine
import ir.brilebex.app.util.Fa
import ir.brilebex.app.util.Jalali
import java.time.DayOfWeek

/** One line for a medicine's schedule: how often (which weekdays, every how many days) and when. */
fun scheduleSummary(m: Medicine): String {
    val often = when (m.frequency) {
        Frequency.DAILY -> m.frequency.label
        // ISO weekdays, listed in the Persian week's order, which starts on Saturday.
        Frequency.WEEKDAYS -> m.weekdays.sortedBy { (it + 1) % 7 }
            .joinToString("، ", prefix = "روزهای ") { Jalali.weekdayLetter(DayOfWeek.of(it)) }
        Frequency.INTERVAL -> "هر ${Fa.num(m.intervalDays)} روز یک‌بار"
        Frequency.AS_NEEDED -> return m.frequency.label
    }
    return if (m.times.isEmpty()) often
    else "$often — ساعت ${m.times.sorted().joinToString("، ") { Fa.timeOfDay(it) }}"
}
