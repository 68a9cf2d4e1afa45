/*
 * Keeps one pending broadcast alarm to ReminderReceiver for the earliest upcoming dose, replacing
 * or cancelling it on each schedule call. schedule asks Doses.nextAlarm for the first time after a
 * given instant. It prefers setAlarmClock when exact alarms are allowed, and falls back to
 * setAndAllowWhileIdle otherwise or on SecurityException. Every alarm shares one request code and
 * action, so each call overwrites the previous one.
 */
package ir.brilebex.app.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import ir.brilebex.app.MainActivity
import ir.brilebex.app.data.AppData
import ir.brilebex.app.data.Doses

/**
 * Schedules a single alarm for the next dose across all medicines.
 */
object ReminderScheduler {

    private const val REQUEST_CODE = 0
    const val ACTION_FIRE = "ir.brilebex.app.action.FIRE"
    const val EXTRA_AT = "at"

    /** Schedules the next dose alarm for [data], or cancels it if nothing is scheduled. */
    fun schedule(context: Context, data: AppData, after: Long = System.currentTimeMillis()) {
        // Without an AlarmManager, nothing is scheduled or cancelled.
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val next = Doses.nextAlarm(data, after)
        if (next == null) {
            // PendingIntent matching ignores extras, so the 0L placeholder still finds whichever
            // alarm is set.
            alarmManager.cancel(fireIntent(context, 0L))
            return
        }

        // FLAG_UPDATE_CURRENT replaces the EXTRA_AT of an existing pending intent, so the receiver
        // sees the new time.
        val intent = fireIntent(context, next)
        try {
            when {
                canScheduleExact(context) -> {
                    // setAlarmClock survives Doze and shows an alarm icon in the status bar.
                    val info = AlarmManager.AlarmClockInfo(next, openApp(context))
                    alarmManager.setAlarmClock(info, intent)
                }
                else ->
                    // Without the permission, fall back to a (possibly slightly late) wakeup
                    // rather than not firing at all.
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, intent)
            }
        } catch (e: SecurityException) {
            // Also covers the case where canScheduleExact returned true but the system still
            // refused.
            Log.w(TAG, "Exact alarm refused, falling back", e)
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, intent)
        }
    }

    /**
     * Before API 31 there is no exact-alarm permission check, so exact alarms are assumed allowed.
     */
    fun canScheduleExact(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < 31) true
        else context.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true

    private fun fireIntent(context: Context, at: Long): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            .setAction(ACTION_FIRE)
            .putExtra(EXTRA_AT, at)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Tapping the alarm-clock entry opens MainActivity; CLEAR_TOP reuses an existing instance
     * instead of stacking another.
     */
    private fun openApp(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            context,
            1,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private const val TAG = "ReminderScheduler"
}
