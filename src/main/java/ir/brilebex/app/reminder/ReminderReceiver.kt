/*
 * Turns the single dose alarm and the Taken, Skip and Snooze notification actions into repository
 * writes and notifications, doing the work off the main thread while goAsync keeps the broadcast
 * alive. onReceive hands each intent to handle, which sends alarms to fire and routes actions
 * through act. fire works from one snapshot of repo.current. It notifies due and snoozed doses,
 * then rewrites the snooze list in a single update. Last, it asks ReminderScheduler for the next
 * alarm after its delivery window, so every alarm schedules its successor.
 */
package ir.brilebex.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import ir.brilebex.app.data.Dose
import ir.brilebex.app.data.DoseStatus
import ir.brilebex.app.data.Doses
import ir.brilebex.app.data.Repository
import ir.brilebex.app.data.Snooze
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles reminder alarms and the action buttons on dose notifications. Everything here
 * runs on a background coroutine.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The finally below always calls finish, even when handle throws, so the broadcast is
        // released exactly once.
        val pending = goAsync()
        val app = context.applicationContext
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope.launch {
            try {
                handle(app, intent)
            } catch (e: Exception) {
                // Exceptions are logged and swallowed; if fire throws before its last step, this
                // alarm schedules no successor.
                Log.e(TAG, "Failed to handle ${intent.action}", e)
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun handle(context: Context, intent: Intent) {
        val repo = Repository.get(context)
        // Actions not listed here fall through and do nothing.
        when (intent.action) {
            // A missing EXTRA_AT reads as 0.
            ReminderScheduler.ACTION_FIRE ->
                fire(context, repo, intent.getLongExtra(ReminderScheduler.EXTRA_AT, 0L))

            ACTION_TAKEN -> act(intent) { medId, day, minute ->
                repo.setDose(medId, day, minute, DoseStatus.TAKEN)
            }

            ACTION_SKIP -> act(intent) { medId, day, minute ->
                repo.setDose(medId, day, minute, DoseStatus.SKIPPED)
            }

            // The snooze length comes from the settings stored at the moment of the tap.
            ACTION_SNOOZE -> act(intent) { medId, day, minute ->
                repo.snooze(medId, day, minute, repo.current.settings.snoozeMinutes)
            }
        }
    }

    /** Reads the dose coordinates carried by a notification action and applies [block]. */
    private suspend fun act(intent: Intent, block: suspend (String, Long, Int) -> Unit) {
        // An action without a medicine id, or with a missing (default -1) or negative day or
        // minute, is dropped silently.
        val medId = intent.getStringExtra(EXTRA_MED) ?: return
        val day = intent.getLongExtra(EXTRA_DAY, -1L)
        val minute = intent.getIntExtra(EXTRA_MINUTE, -1)
        if (day < 0 || minute < 0) return
        block(medId, day, minute)
    }

    /**
     * Handles an alarm: pulls every due dose inside a window around the alarm time and every
     * snooze that has come due, posts a notification for each, records the configured
     * follow-up snoozes and schedules the next alarm.
     */
    private suspend fun fire(context: Context, repo: Repository, at: Long) {
        val now = System.currentTimeMillis()
        // If the alarm fires late, now sets the end; e.g. at 10:00:00 and now 10:00:05 give until
        // 10:00:35.
        val until = maxOf(now, at) + DELIVERY_SLACK
        val data = repo.current

        // The window runs from one minute before at to until, so a slightly delayed alarm still
        // catches its dose.
        val due = Doses.dueBetween(data, at - NEGLIGIBLE_LATENESS, until).filter { dose ->
            // Don't notify for a dose the user already snoozed to a later time.
            data.snoozes.none { it.medId == dose.med.id && it.day == dose.day && it.minute == dose.minute && it.fireAt > until }
        }
        // Includes overdue snoozes from earlier windows.
        val firedSnoozes = data.snoozes.filter { it.fireAt <= until }
        val snoozedDue = firedSnoozes.mapNotNull { snooze ->
            val med = data.medicine(snooze.medId) ?: return@mapNotNull null
            // Snoozes whose medicine is gone or that already have a log entry are not notified,
            // but they are still removed below, because removal uses firedSnoozes.
            if (data.log(med.id, snooze.day, snooze.minute) != null) return@mapNotNull null
            Dose(med, snooze.day, snooze.minute, null) to snooze
        }

        due.forEach { Notifications.showDose(context, it, followUp = false) }
        // Automatic follow-up snoozes are shown as forgotten doses.
        snoozedDue.forEach { (dose, snooze) -> Notifications.showDose(context, dose, followUp = snooze.auto) }

        val followUp = data.settings.followUpMinutes
        repo.update { d ->
            val kept = d.snoozes.filterNot { it in firedSnoozes }
            // A follow-up of zero or less disables follow-ups. Otherwise, with a dose due at 08:00
            // and a follow-up of 15, an auto snooze is set for 08:15, unless the dose already has
            // a kept snooze.
            val followUps = if (followUp <= 0) emptyList() else due.filter { dose ->
                kept.none { it.medId == dose.med.id && it.day == dose.day && it.minute == dose.minute }
            }.map { dose ->
                Snooze(dose.med.id, dose.day, dose.minute, dose.dueAt + followUp * 60_000L, auto = true)
            }
            d.copy(snoozes = kept + followUps)
        }

        // Schedule the next alarm after the delivery window.
        ReminderScheduler.schedule(context, repo.current, until)
    }

    companion object {
        private const val TAG = "ReminderReceiver"

        /** How far past the alarm time (or now, if later) doses are still handled by this alarm. */
        private const val DELIVERY_SLACK = 30_000L

        /** Doses due up to this long before the alarm time are still notified. */
        private const val NEGLIGIBLE_LATENESS = 60_000L

        const val ACTION_TAKEN = "ir.brilebex.app.action.TAKEN"
        const val ACTION_SKIP = "ir.brilebex.app.action.SKIP"
        const val ACTION_SNOOZE = "ir.brilebex.app.action.SNOOZE"
        const val EXTRA_DAY = "day"
        const val EXTRA_MED = "med"
        const val EXTRA_MINUTE = "minute"
    }
}
