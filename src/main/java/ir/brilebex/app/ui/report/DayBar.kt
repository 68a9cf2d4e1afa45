/*
 * Holds one date's due and taken counts, one bar per day.
 */
package ir.brilebex.app.ui.report

import java.time.LocalDate

data class DayBar(val date: LocalDate, val due: Int, val taken: Int)
