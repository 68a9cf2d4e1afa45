/*
 * Pins the pure rules under screens and reminders. These are the days a Medicine is due for each
 * Frequency and course length, and how Doses orders a day, finds due doses, picks the next alarm
 * and counts streaks. They also cover how Fa, Jalali and DrugNames parse, format and suggest. Most
 * cases build medicines with med, anchored to a fixed Monday, and logs with taken. The alarm and
 * streak tests use LocalDate.now instead.
 */
package ir.brilebex.app

import ir.brilebex.app.data.AppData
import ir.brilebex.app.data.DoseLog
import ir.brilebex.app.data.DoseStatus
import ir.brilebex.app.data.Doses
import ir.brilebex.app.data.DrugNames
import ir.brilebex.app.data.Frequency
import ir.brilebex.app.data.Medicine
import ir.brilebex.app.data.Snooze
import ir.brilebex.app.data.dueAt
import ir.brilebex.app.util.Fa
import ir.brilebex.app.util.Jalali
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The schedule, formatting and catalog rules that the screens and reminders rest on. */
class ScheduleRulesTest {
    private val monday = LocalDate.of(2025, 3, 17) // 1403/12/27
    /**
     * The epoch day every med starts on, so the day offsets below count from that Monday.
     */
    private val start = monday.toEpochDay()

    /**
     * Defaults give one dose at minute 480 every day. interval only matters when f is INTERVAL.
     */
    private fun med(id: String, name: String = id, times: List<Int> = listOf(8 * 60), f: Frequency = Frequency.DAILY,
        weekdays: List<Int> = emptyList(), interval: Int = 2, duration: Int? = null) =
        Medicine(id = id, name = name, times = times, frequency = f, weekdays = weekdays, intervalDays = interval,
            startDay = start, durationDays = duration)

    private fun taken(m: Medicine, day: LocalDate, minute: Int = 8 * 60, status: DoseStatus = DoseStatus.TAKEN) =
        DoseLog(m.id, day.toEpochDay(), minute, status, 0L, 1.0)

    @Test fun isDueOnFollowsEachFrequencyAndTheCourse() {
        val daily = med("d", duration = 7)
        assertFalse(daily.isDueOn(monday.minusDays(1)))
        assertTrue(daily.isDueOn(monday.plusDays(6)))
        // With a course of 7 starting Monday, offsets 0 to 6 are due and offset 7 is not. The day
        // before the start is also not due.
        assertFalse(daily.isDueOn(monday.plusDays(7)))
        // ISO weekdays: 7 is Sunday.
        val sunday = med("w", f = Frequency.WEEKDAYS, weekdays = listOf(7))
        assertTrue(sunday.isDueOn(monday.plusDays(6)))
        assertFalse(sunday.isDueOn(monday))
        val every3 = med("i", f = Frequency.INTERVAL, interval = 3)
        // Every 3 days from the start: offsets 0 and 3 give true, 1 and 2 give false.
        assertEquals(listOf(true, false, false, true), (0L..3L).map { every3.isDueOn(monday.plusDays(it)) })
        assertFalse(med("n", f = Frequency.AS_NEEDED).isDueOn(monday))
        // Pausing turns off an otherwise daily medicine.
        assertFalse(med("p").copy(paused = true).isDueOn(monday))
    }

    @Test fun dosesOfADayComeInTimeThenNameOrder() {
        val data = AppData(medicines = listOf(med("b", "ب", listOf(20 * 60, 8 * 60)), med("a", "آ", listOf(8 * 60))))
        // b lists its times as 1200 then 480, yet its doses come out sorted. At 480 both medicines
        // are due, and a's name is expected first.
        assertEquals(listOf("a" to 480, "b" to 480, "b" to 1200), Doses.on(data, monday).map { it.med.id to it.minute })
    }

    @Test fun dueBetweenIsInclusiveAndSkipsLoggedDoses() {
        val a = med("a")
        val b = med("b")
        val data = AppData(medicines = listOf(a, b), logs = listOf(taken(b, monday)))
        val at = dueAt(start, 8 * 60)
        // The window ending exactly at a's due instant still includes it. b is left out because it
        // already has a TAKEN log for that day and minute.
        assertEquals(listOf("a"), Doses.dueBetween(data, at - 60_000, at).map { it.med.id })
        // A window starting one unit after the due instant finds nothing.
        assertTrue(Doses.dueBetween(data, at + 1, at + 60_000).isEmpty())
    }

    @Test fun nextAlarmIsTheEarlierOfTheNextOpenDoseAndASnooze() {
        // Only days from today on are searched, so the course starts today here.
        val today = LocalDate.now()
        val a = med("a", times = listOf(8 * 60, 20 * 60)).copy(startDay = today.toEpochDay())
        val current = AppData(medicines = listOf(a), logs = listOf(taken(a, today)))
        // Today's 480 dose is logged, so from its instant the next open dose is the one at 1200.
        assertEquals(dueAt(today.toEpochDay(), 20 * 60), Doses.nextAlarm(current, dueAt(today.toEpochDay(), 8 * 60)))
        val snoozeAt = dueAt(today.toEpochDay(), 9 * 60)
        val snoozed = current.copy(snoozes = listOf(Snooze("a", today.toEpochDay(), 8 * 60, snoozeAt)))
        // A snooze of the logged 480 dose, due at 540, comes before 1200 and so wins.
        assertEquals(snoozeAt, Doses.nextAlarm(snoozed, dueAt(today.toEpochDay(), 8 * 60)))
        // With no medicines and no snoozes there is no alarm.
        assertNull(Doses.nextAlarm(AppData(), snoozeAt))
    }

    @Test fun streakCountsFullDaysBackAndStopsAtAMissOrBeforeTheStart() {
        val today = LocalDate.now()
        val a = med("a").copy(startDay = today.minusDays(3).toEpochDay())
        val full = (0L..3L).map { taken(a, today.minusDays(it)) }
        // The course started three days ago and all four days, today included, are taken, giving
        // 4.
        assertEquals(4, Doses.streak(AppData(medicines = listOf(a), logs = full), today))
        // An unfinished today neither counts nor breaks; a skipped day ends the run.
        val skipped = full.drop(1).map { if (it.day == today.minusDays(2).toEpochDay()) it.copy(status = DoseStatus.SKIPPED) else it }
        assertEquals(1, Doses.streak(AppData(medicines = listOf(a), logs = skipped), today))
    }

    @Test fun parseNumberTakesPersianOrLatinDigitsAndEitherDecimalMark() {
        // Persian digits with the Arabic decimal separator.
        assertEquals(1.5, Fa.parseNumber("۱٫۵")!!, 0.0)
        assertEquals(2.25, Fa.parseNumber(" 2.25 ")!!, 0.0)
        // Text that is not written in digits gives null, as does an empty string.
        assertNull(Fa.parseNumber("دو"))
        assertNull(Fa.parseNumber(""))
    }

    @Test fun jalaliConvertsKnownDates() {
        assertEquals("۱ فروردین ۱۴۰۳", Jalali.long(LocalDate.of(2024, 3, 20)))
        // 1403 is a leap year: Esfand has 30 days.
        assertEquals("۳۰ اسفند ۱۴۰۳", Jalali.long(LocalDate.of(2025, 3, 20)))
        // The short form leaves the year out.
        assertEquals("۲۲ بهمن", Jalali.short(LocalDate.of(1979, 2, 11)))
    }

    @Test fun suggestPutsNamesThatStartWithTheQueryFirstInCatalogOrder() {
        assertEquals(listOf("پروپرانولول", "پروژسترون", "ایبوپروفن", "ناپروکسن", "متوپرولول", "سیپروفلوکساسین"),
            DrugNames.suggest(" پرو "))
        assertEquals(2, DrugNames.suggest("پرو", limit = 2).size)
        // A one-letter query gives no suggestions.
        assertTrue(DrugNames.suggest("پ").isEmpty())
    }
}
