/*
 * Spans days dates ending today inclusive; days = 7 starts six days ago.
 */
package ir.brilebex.app.ui.report

import java.time.LocalDate

data class Range(val days: Int) {
    val end: LocalDate = LocalDate.now()
    val start: LocalDate = end.minusDays(days - 1L)
}
