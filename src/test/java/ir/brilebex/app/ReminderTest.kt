/*
 * Checks the reminder path: saving a medicine arms an AlarmManager alarm, the alarm broadcast to
 * ReminderReceiver posts one notification per due dose, each notification button writes to the
 * Repository, and BootReceiver arms the alarm again. Robolectric shadows stand for the alarm and
 * notification services. Receivers finish their work in the background, so deliver() runs the main
 * looper and then polls a condition. The doses are due at the current minute, read when the test
 * instance is created, so the alarm in the second test is due at once.
 */
package ir.brilebex.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brilebex.app.data.DoseStatus
import ir.brilebex.app.data.Medicine
import ir.brilebex.app.data.Repository
import ir.brilebex.app.data.dueAt
import ir.brilebex.app.reminder.BootReceiver
import ir.brilebex.app.reminder.ReminderReceiver
import ir.brilebex.app.reminder.ReminderScheduler
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ReminderTest {
    private val repo get() = Repository.get(appContext)
    private val alarms get() = shadowOf(appContext.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(appContext.getSystemService(NotificationManager::class.java))
    private val today = LocalDate.now().toEpochDay()
    /**
     * Minutes since midnight when the test instance was created.
     */
    private val minute = LocalTime.now().let { it.hour * 60 + it.minute }

    @Before fun setUp() {
        resetApp()
        // Granting the notification permission and creating the channels lets notifications be
        // posted at all.
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ir.brilebex.app.reminder.Notifications.createChannels(appContext)
    }

    /**
     * A medicine with a stock also gets a refill mark of 2.0; without one it has neither.
     */
    private fun med(id: String, times: List<Int> = listOf(minute), startDay: Long = today, stock: Double? = null) =
        Medicine(id = id, name = "داروی $id", times = times, startDay = startDay, stock = stock, refillAt = stock?.let { 2.0 })

    /** Sends a broadcast and waits for the receiver's background work to settle. */
    private fun deliver(intent: Intent, done: () -> Boolean) {
        appContext.sendBroadcast(intent)
        // Idling the main looper runs the receiver's onReceive; the loop then waits up to 5
        // seconds for its background work.
        shadowOf(Looper.getMainLooper()).idle()
        val until = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue("the receiver did not finish", done())
    }

    @Test fun savingAMedicineArmsTheAlarmAtItsNextDose() = runBlocking {
        repo.saveMedicine(med("a", times = listOf(9 * 60), startDay = today + 1))
        // The first dose is tomorrow at 09:00, so the alarm is armed for that moment and not for
        // today.
        assertEquals(dueAt(today + 1, 9 * 60), alarms.nextScheduledAlarm!!.triggerAtTime)
    }

    @Test fun alarmPostsTheDoseWithItsButtonsAndEachButtonWritesTheDose() = runBlocking {
        listOf(med("a", stock = 3.0), med("b"), med("c")).forEach { repo.saveMedicine(it) }
        val due = dueAt(today, minute)
        // One alarm at the due time stands for all three medicines, whose doses share that minute.
        deliver(Intent(appContext, ReminderReceiver::class.java).setAction(ReminderScheduler.ACTION_FIRE)
            .putExtra(ReminderScheduler.EXTRA_AT, due)) { repo.current.snoozes.size == 3 }
        // Each dose gets its follow-up snooze at the configured minutes.
        assertTrue(repo.current.snoozes.all { it.auto && it.fireAt == due + 15 * 60_000L })
        val posted = notifications.allNotifications
        assertEquals(3, posted.size)
        assertTrue(posted.all { it.actions.size == 3 })

        // Finds a notification by medicine name in its title and returns the intent stored behind
        // one of its three buttons; the assertions below show 0 takes, 1 snoozes and 2 skips.
        fun press(medName: String, button: Int) = shadowOf(
            posted.single { it.extras.getString("android.title")!!.contains(medName) }.actions[button].actionIntent,
        ).savedIntent
        deliver(press("داروی a", 0)) { repo.current.log("a", today, minute)?.status == DoseStatus.TAKEN }
        deliver(press("داروی b", 1)) { repo.current.snoozes.any { it.medId == "b" && !it.auto } }
        deliver(press("داروی c", 2)) { repo.current.log("c", today, minute)?.status == DoseStatus.SKIPPED }

        val snooze = repo.current.snoozes.single { it.medId == "b" }
        // The button's snooze is set from the press, 9 to 10 minutes ahead, and replaces b's
        // automatic one, since only one snooze for b remains.
        assertTrue(snooze.fireAt - System.currentTimeMillis() in 9 * 60_000L..10 * 60_000L)
        // A snooze writes no dose log.
        assertNull(repo.current.log("b", today, minute))
        // Taken brought the stock to its refill mark: the dose alert went, the refill warning came.
        assertEquals(2.0, repo.current.medicine("a")!!.stock!!, 0.0)
        val titles = notifications.allNotifications.map { it.extras.getString("android.title")!! }
        assertTrue(titles.any { it.contains("رو به اتمام") })
        assertTrue(titles.none { it.contains("وقت مصرف داروی a") })
    }

    @Test fun bootReArmsTheAlarm() = runBlocking {
        repo.saveMedicine(med("a", times = listOf(9 * 60), startDay = today + 1))
        // The armed alarm is cancelled so that only the boot broadcast can arm it again.
        appContext.getSystemService(AlarmManager::class.java)!!.cancel(alarms.nextScheduledAlarm!!.operation!!)
        assertNull(alarms.nextScheduledAlarm)
        appContext.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(appContext, BootReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(dueAt(today + 1, 9 * 60), alarms.nextScheduledAlarm!!.triggerAtTime)
    }
}
