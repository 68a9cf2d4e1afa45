package ir.brilebex.app.util

import java.time.Instant
import java.time.ZoneId

/**
 * Persian formatting: numbers in Persian digits, the Persian decimal mark, times and dates.
 */
object Fa {
    private const val PERSIAN = "۰۱۲۳۴۵۶۷۸۹"
    private const val ARABIC = "٠١٢٣٤٥٦٧٨٩"

    /** Latin digits to Persian ones; every other character is kept. */
    fun toPersian(s: String): String = buildString(s.length) {
        for (c in s) append(if (c in '0'..'9') PERSIAN[c - '0'] else c)
    }

    fun num(n: Int): String = toPersian(n.toString())

    /** Persian and Arabic-Indic digits to Latin ones; every other character is kept. */
    fun toLatin(s: String): String = buildString(s.length) {
        for (c in s) {
            val p = PERSIAN.indexOf(c).takeIf { it >= 0 } ?: ARABIC.indexOf(c)
            append(if (p >= 0) '0' + p else c)
        }
    }

    /** A quantity without a trailing ".0", with the Persian decimal mark: 1.0 -> ۱, 0.5 -> ۰٫۵. */
    fun amount(v: Double): String {
        val text = if (v == Math.floor(v) && !v.isInfinite()) v.toLong().toString()
        else v.toBigDecimal().stripTrailingZeros().toPlainString()
        return toPersian(text.replace('.', '٫'))
    }

    fun percent(p: Int): String = "${num(p)}٪"

    /** A number typed with Persian or Latin digits and either decimal mark; null when not a number. */
    fun parseNumber(s: String): Double? =
        toLatin(s).trim().replace('٫', '.').toDoubleOrNull()?.takeIf { it.isFinite() }

    /** Minutes since midnight as a 24-hour clock: 510 -> ۰۸:۳۰. */
    fun timeOfDay(minute: Int): String = toPersian("%02d:%02d".format(minute / 60, minute % 60))

    /** A moment as its Jalali date and clock time in the device zone. */
    fun dateTime(ms: Long): String {
        val t = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
        return "${Jalali.long(t.toLocalDate())}، ${timeOfDay(t.hour * 60 + t.minute)}"
    }
}
