/*
 * Holds one medicine's due, taken and skipped counts for the report.
 */
package ir.brilebex.app.ui.report

import ir.brilebex.app.data.Medicine

data class MedStat(val med: Medicine, val due: Int, val taken: Int, val skipped: Int)
