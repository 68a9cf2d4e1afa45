/*
 * Builds and posts the app's notifications: dose reminders with Taken, Snooze and Skip buttons,
 * low-stock refill warnings and a test notification. createChannels must run before posting,
 * because each builder names a channel id declared here. Each public poster, and the shared
 * private notify, checks canPost, so a missing permission or a disabled app drops the notification
 * silently. Dose notifications use the hash of the dose key as their id, which lets cancelDose
 * remove them and lets a follow-up replace the first reminder for the same dose. Action buttons
 * send broadcasts back to ReminderReceiver carrying the medicine id, the day and the minute.
 */
package ir.brilebex.app.reminder

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ir.brilebex.app.MainActivity
import ir.brilebex.app.R
import ir.brilebex.app.data.Dose
import ir.brilebex.app.data.Meal
import ir.brilebex.app.data.Medicine
import ir.brilebex.app.util.Fa

/**
 * Everything that produces a notification lives here.
 *
 * Dose reminders and refill warnings use separate channels: dose reminders
 * are high-priority with sound and vibration; refill warnings use a channel
 * of default importance.
 */
object Notifications {

    private const val CH_DOSES = "doses"
    private const val CH_REFILL = "refill"

    /**
     * Returns without doing anything if the NotificationManager service is unavailable.
     * Re-creating a channel that already exists keeps the user's sound and vibration settings;
     * only the name and description can change.
     */
    fun createChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        nm.createNotificationChannels(
            listOf(
                NotificationChannel(
                    CH_DOSES,
                    "یادآوری مصرف دارو",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "اعلان سر ساعت هر نوبت دارو"
                    enableVibration(true)
                    // In Android's pattern format, this waits 0 ms, vibrates 400 ms, pauses 200
                    // ms, then vibrates another 400 ms.
                    vibrationPattern = longArrayOf(0, 400, 200, 400)
                    setSound(
                        alarmSound,
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                },
                NotificationChannel(
                    CH_REFILL,
                    "تمام شدن دارو",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = "وقتی موجودی دارو کم می‌شود"
                },
            ),
        )
    }

    /**
     * Runtime POST_NOTIFICATIONS permission exists only from API 33. Below that, only the
     * app-level on/off switch is checked.
     */
    fun canPost(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= 33) {
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * The followUp flag only swaps the title. The id stays the same, so a follow-up replaces an
     * earlier reminder for the same dose rather than stacking beside it.
     */
    fun showDose(context: Context, dose: Dose, followUp: Boolean) {
        if (!canPost(context)) return
        val med = dose.med
        val title = if (followUp) "هنوز ${med.name} را ثبت نکرده‌اید" else "وقت مصرف ${med.name}"
        // Optional parts are left out, not left empty. With a blank strength and Meal.ANY, the
        // body is just the dose text and the time joined by " · ".
        val body = buildList {
            add(med.doseText)
            if (med.strength.isNotBlank()) add(Fa.toPersian(med.strength))
            if (med.meal != Meal.ANY) add(med.meal.label)
            add("ساعت ${Fa.timeOfDay(dose.minute)}")
        }.joinToString(" · ")

        val notification = NotificationCompat.Builder(context, CH_DOSES)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.notification_accent))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    body + if (med.note.isBlank()) "" else "\n" + med.note,
                ),
            )
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setWhen(dose.dueAt)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .addAction(0, "خوردم ✓", action(context, ReminderReceiver.ACTION_TAKEN, dose))
            .addAction(0, "بعداً", action(context, ReminderReceiver.ACTION_SNOOZE, dose))
            .addAction(0, "رد کردن", action(context, ReminderReceiver.ACTION_SKIP, dose))
            .build()

        // This id must equal the one cancelDose computes from the same key string, or cancelling
        // will not find the notification.
        notify(context, dose.key.hashCode(), notification)
    }

    fun refillIfLow(context: Context, med: Medicine) {
        // Nothing is posted unless the medicine reports low stock. A null stock is shown as zero.
        if (!med.isLowStock || !canPost(context)) return
        val left = Fa.amount(med.stock ?: 0.0)
        val notification = NotificationCompat.Builder(context, CH_REFILL)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.notification_accent))
            .setContentTitle("${med.name} رو به اتمام است")
            .setContentText("فقط $left ${med.form.unit} باقی مانده. به‌موقع تهیه کنید.")
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .build()
        // The id is keyed per medicine, so repeated warnings for one medicine replace each other
        // instead of piling up.
        notify(context, "refill:${med.id}".hashCode(), notification)
    }

    /**
     * Uses the dose channel so the test plays the same sound and vibration as a real reminder.
     * There is no canPost check here; notify does it.
     */
    fun showTest(context: Context) {
        val notification = NotificationCompat.Builder(context, CH_DOSES)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.notification_accent))
            .setContentTitle("اعلان آزمایشی دارویار")
            .setContentText("اگر این را می‌بینید و صدایش را شنیدید، یادآوری‌ها درست کار می‌کنند.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .build()
        // The id is fixed, so each test replaces the previous one.
        notify(context, 4242, notification)
    }

    fun cancelDose(context: Context, key: String) {
        NotificationManagerCompat.from(context).cancel(key.hashCode())
    }

    /**
     * cancelAll removes every notification this app has posted, including refill and test
     * notifications.
     */
    fun cancelAllDoses(context: Context) {
        NotificationManagerCompat.from(context).cancelAll()
    }

    @SuppressLint("MissingPermission") // guarded by canPost()
    private fun notify(context: Context, id: Int, notification: Notification) {
        // This repeats the caller's check so that showTest, which does not check first, is covered
        // too.
        if (!canPost(context)) return
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS revoked between the check and the call; ignore.
        }
    }

    private fun action(context: Context, action: String, dose: Dose): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            .setAction(action)
            .putExtra(ReminderReceiver.EXTRA_MED, dose.med.id)
            .putExtra(ReminderReceiver.EXTRA_DAY, dose.day)
            .putExtra(ReminderReceiver.EXTRA_MINUTE, dose.minute)
        // The request code differs for each action and dose. Otherwise the three buttons, or two
        // pending doses, would share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite
        // its extras.
        return PendingIntent.getBroadcast(
            context,
            "$action:${dose.key}".hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Tapping the notification body opens the app. */
    private fun openApp(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Every notification shares this one request code and intent, so they all reuse the same
        // PendingIntent. CLEAR_TOP returns to an existing MainActivity instead of stacking a new
        // copy on top.
        return PendingIntent.getActivity(
            context,
            2,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
