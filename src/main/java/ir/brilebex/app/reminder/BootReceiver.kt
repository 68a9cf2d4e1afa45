package ir.brilebex.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ir.brilebex.app.data.Repository

/** Alarms do not survive a reboot, so re-create them from the current schedule. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        // Reschedule with the application context, since the receiver's own context is valid only
        // during this call.
        ReminderScheduler.schedule(app, Repository.get(app).current)
    }
}
