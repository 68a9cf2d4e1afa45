package ir.brilebex.app.data

import ir.brilebex.app.util.Fa
import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * Medicine and its schedule. Times are minutes-since-midnight.
 */
@Serializable
data class Medicine(
    val id: String,
    val name: String,
    val form: MedForm = MedForm.TABLET,
    val amount: Double = 1.0,            // dose quantity
    val strength: String = "",           // e.g. "500mg", "5mg/mL"
    val times: List<Int> = listOf(9 * 60),
    val frequency: Frequency = Frequency.DAILY,
    val weekdays: List<Int> = emptyList(),       // ISO 1=Mon..7=Sun, for WEEKDAYS
    val intervalDays: Int = 2,                   // every N days, for INTERVAL
    val startDay: Long,                          // epoch-day, first dose day
    val durationDays: Int? = null,               // null = ongoing
    val meal: Meal = Meal.ANY,
    val stock: Double? = null,                   // units remaining
    val refillAt: Double? = null,                // low stock at or below this
    val color: Int = 0,
    val note: String = "",
    val paused: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * The last day is inclusive: start 100 with 7 days ends on 106. Zero days ends before the
     * start, so nothing is ever due.
     */
    val endDay: Long? get() = durationDays?.let { startDay + it - 1 }

    val doseText: String
        get() = "${Fa.amount(amount)} ${form.unit} ${form.label}"

    /** Finished = a fixed course whose last day has passed. */
    fun isFinished(today: LocalDate): Boolean {
        val end = endDay ?: return false
        return today.toEpochDay() > end
    }

    /**
     * Stock is tracked only when both values are set.
     */
    val isLowStock: Boolean get() = stock != null && refillAt != null && stock <= refillAt

    fun isDueOn(date: LocalDate): Boolean {
        if (paused || frequency == Frequency.AS_NEEDED || times.isEmpty()) return false
        val d = date.toEpochDay()
        if (d < startDay) return false
        val end = endDay
        if (end != null && d > end) return false
        return when (frequency) {
            Frequency.DAILY -> true
            // An empty weekdays list means never due.
            Frequency.WEEKDAYS -> date.dayOfWeek.value in weekdays
            Frequency.INTERVAL -> (d - startDay) % intervalDays.coerceAtLeast(1) == 0L
            Frequency.AS_NEEDED -> false
        }
    }
}
