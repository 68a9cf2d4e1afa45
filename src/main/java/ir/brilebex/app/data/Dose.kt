/*
 * Pairs a medicine with a scheduled day, minute and optional log, and derives the date, key, due
 * time and status from them.
 */
package ir.brilebex.app.data

import java.time.LocalDate

data class Dose(
    val med: Medicine,
    val day: Long,
    val minute: Int,
    val log: DoseLog?,
) {
    val date: LocalDate get() = LocalDate.ofEpochDay(day)
    val key: String get() = doseKey(med.id, day, minute)
    val dueAt: Long get() = dueAt(day, minute)
    val status: DoseStatus? get() = log?.status
    /**
     * A dose counts as missed only when it has no log and now is past dueAt plus the grace period;
     * the default 60 minutes adds 3,600,000 ms.
     */
    fun isMissed(now: Long, graceMinutes: Int = 60) =
        log == null && now > dueAt + graceMinutes * 60_000L
}
