package ir.brilebex.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Stable identity of one planned dose slot. */
fun doseKey(medId: String, day: Long, minute: Int) = "$medId@$day@$minute"

/** Epoch millis for a (day, minute) slot in the given zone, the device zone by default. */
fun dueAt(day: Long, minute: Int, zone: ZoneId = ZoneId.systemDefault()): Long =
    LocalDate.ofEpochDay(day)
        .atStartOfDay(zone)
        .plusMinutes(minute.toLong())
        .toInstant()
        .toEpochMilli()

/**
 * Schedule math: which doses are due when.
 */
object Doses {

    /** Doses scheduled on [date], ordered by time of day, then by medicine name. */
    fun on(data: AppData, date: LocalDate): List<Dose> {
        val day = date.toEpochDay()
        return data.medicines
            .filter { it.isDueOn(date) }
            .flatMap { med ->
                med.times.distinct().map { m ->
                    Dose(med, day, m, data.log(med.id, day, m))
                }
            }
            .sortedWith(compareBy({ it.minute }, { it.med.name }))
    }

    /** As-needed drugs don't appear in `on()`; this is what was taken on [date] outside a schedule. */
    fun asNeededLogs(data: AppData, date: LocalDate): List<DoseLog> {
        val day = date.toEpochDay()
        val prn = data.medicines.filter { it.frequency == Frequency.AS_NEEDED }.map { it.id }.toSet()
        return data.logs.filter { it.day == day && it.medId in prn }
    }

    /** The single next moment the app must wake up for: next unanswered dose or snooze. */
    fun nextAlarm(data: AppData, now: Long): Long? {
        val today = LocalDate.now()
        var nextDose: Long? = null
        // Looks up to eight dates ahead (today plus seven). If nothing is pending in that window,
        // only a snooze can set the result, and with no snooze it is null.
        for (offset in 0..7) {
            for (dose in on(data, today.plusDays(offset.toLong()))) {
                val t = dose.dueAt
                if (t > now && dose.log == null && (nextDose == null || t < nextDose)) nextDose = t
            }
            // Stop at the first day that has a pending dose.
            if (nextDose != null) break
        }
        // Snoozes are not limited to that window; the earliest future snooze competes with the
        // dose.
        val nextSnooze = data.snoozes.filter { it.fireAt > now }.minOfOrNull { it.fireAt }
        return listOfNotNull(nextDose, nextSnooze).minOrNull()
    }

    /** Unanswered doses whose due moment falls inside [from, to] across all relevant dates. */
    fun dueBetween(data: AppData, from: Long, to: Long): List<Dose> {
        val zone = ZoneId.systemDefault()
        // Dates are taken in the device zone, so a range crossing midnight visits both local
        // dates.
        val start = Instant.ofEpochMilli(from).atZone(zone).toLocalDate()
        val end = Instant.ofEpochMilli(to).atZone(zone).toLocalDate()
        val out = ArrayList<Dose>()
        var d = start
        while (!d.isAfter(end)) {
            // Both bounds are inclusive, so a dose due exactly at [to] is returned. Logged doses
            // are dropped even when due inside the range.
            on(data, d).filterTo(out) { it.log == null && it.dueAt in from..to }
            d = d.plusDays(1)
        }
        return out
    }

    data class DayStats(val date: LocalDate, val total: Int, val taken: Int, val skipped: Int) {
        /**
         * A day with no doses gives 0 rather than dividing by zero; for example, 3 of 4 taken
         * gives 0.75.
         */
        val ratio: Float get() = if (total == 0) 0f else taken.toFloat() / total
        val answered: Int get() = taken + skipped
    }

    fun dayStats(data: AppData, date: LocalDate): DayStats {
        val doses = on(data, date)
        return DayStats(
            date = date,
            total = doses.size,
            taken = doses.count { it.status == DoseStatus.TAKEN },
            skipped = doses.count { it.status == DoseStatus.SKIPPED },
        )
    }

    /** Consecutive days, ending today, where every scheduled dose was taken. */
    fun streak(data: AppData, today: LocalDate = LocalDate.now()): Int {
        var streak = 0
        var d = today
        // Today counts only once it is complete; an unfinished today doesn't break the streak.
        val todayStats = dayStats(data, today)
        if (todayStats.total > 0 && todayStats.taken == todayStats.total) streak++
        d = d.minusDays(1)
        // Looks back at most 365 days, so the streak never exceeds 366 including today.
        repeat(365) {
            val s = dayStats(data, d)
            // A day with nothing scheduled is neutral — it never breaks a streak,
            // but it never extends one either.
            if (s.total == 0) {
                // An empty day before every medicine's start day ends the count.
                val active = data.medicines.any { it.startDay <= d.toEpochDay() }
                if (!active) return streak // no medicine had started yet on this day
            } else if (s.taken == s.total) {
                streak++
            } else {
                return streak
            }
            d = d.minusDays(1)
        }
        return streak
    }
}
