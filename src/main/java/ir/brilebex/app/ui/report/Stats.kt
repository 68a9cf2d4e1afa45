/*
 * Totals the bars' due and taken counts; percent truncates, so 7 of 9 gives 77, and gives 0 when
 * nothing is due.
 */
package ir.brilebex.app.ui.report

class Stats(
    val bars: List<DayBar>,
    val meds: List<MedStat>,
) {
    val due: Int = bars.sumOf { it.due }
    val taken: Int = bars.sumOf { it.taken }
    val percent: Int = if (due == 0) 0 else taken * 100 / due
}
