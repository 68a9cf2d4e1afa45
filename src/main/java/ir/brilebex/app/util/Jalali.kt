package ir.brilebex.app.util

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * The Persian (Jalali) calendar that the app shows everywhere.
 */
object Jalali {
    private val MONTHS = listOf(
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند",
    )
    private val MONTH_STARTS = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)

    /** Year, month (1..12) and day of month of a Gregorian date. */
    fun of(date: LocalDate): Triple<Int, Int, Int> {
        val gy = date.year
        val gy2 = if (date.monthValue > 2) gy + 1 else gy
        // Days since a fixed epoch, counted with the Gregorian leap rules.
        var days = 355666L + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 +
            date.dayOfMonth + MONTH_STARTS[date.monthValue - 1]
        // The Jalali leap years repeat in a 33-year cycle of 12053 days.
        var jy = -1595 + 33 * (days / 12053).toInt()
        days %= 12053
        jy += 4 * (days / 1461).toInt()
        days %= 1461
        if (days > 365) {
            jy += ((days - 1) / 365).toInt()
            days = (days - 1) % 365
        }
        val d = days.toInt()
        // The first six months have 31 days, the next five 30, and Esfand 29 or 30.
        return if (d < 186) Triple(jy, 1 + d / 31, 1 + d % 31)
        else Triple(jy, 7 + (d - 186) / 30, 1 + (d - 186) % 30)
    }

    /** ۱ فروردین ۱۴۰۳ */
    fun long(date: LocalDate): String {
        val (y, m, d) = of(date)
        return "${Fa.num(d)} ${MONTHS[m - 1]} ${Fa.num(y)}"
    }

    /** ۱ فروردین */
    fun short(date: LocalDate): String {
        val (_, m, d) = of(date)
        return "${Fa.num(d)} ${MONTHS[m - 1]}"
    }

    /** The initial of a weekday's Persian name: Saturday ش … Friday ج. */
    fun weekdayLetter(day: DayOfWeek): String = when (day) {
        DayOfWeek.SATURDAY -> "ش"
        DayOfWeek.SUNDAY -> "ی"
        DayOfWeek.MONDAY -> "د"
        DayOfWeek.TUESDAY -> "س"
        DayOfWeek.WEDNESDAY -> "چ"
        DayOfWeek.THURSDAY -> "پ"
        DayOfWeek.FRIDAY -> "ج"
    }
}
