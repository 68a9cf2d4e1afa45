/*
 * Shows one status row for each thing reminders depend on, with a button on every row that is off.
 * The notification row hands its request to the caller's onRequestNotifications, while the other
 * two send the user to Android's own settings screens for this package. The states shown are only
 * what the caller passes, so they change after a return from those screens only when the caller
 * reads them again.
 */
package ir.brilebex.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.brilebex.app.ui.theme.Success

/**
 * Whether notifications, exact alarms and freedom from battery optimisation are on; each one that
 * is off gets a button to the system screen that turns it on.
 */
@Composable
internal fun ColumnScope.ReminderCardContent(
    canNotify: Boolean,
    onRequestNotifications: () -> Unit,
    canExact: Boolean,
    context: Context,
    batteryFree: Boolean,
) {
    ReliabilityRow("اجازه‌ی نمایش اعلان", canNotify, onRequestNotifications)
    // canExact is false only from API 31, where this settings screen exists.
    ReliabilityRow("یادآوری سر وقت دقیق", canExact) {
        // The package: URI opens the settings screen for this app rather than a list of all apps.
        context.startActivity(
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.packageName))
        )
    }
    ReliabilityRow("معاف از بهینه‌سازی باتری", batteryFree) {
        context.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName))
        )
    }
}

@Composable
private fun ReliabilityRow(title: String, on: Boolean, onFix: () -> Unit) {
    // A green check or a red warning icon shows the state; the icon has no content description
    // since the title and trailing text say it.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (on) Icons.Rounded.CheckCircle else Icons.Rounded.ErrorOutline, null,
            tint = if (on) Success else MaterialTheme.colorScheme.error
        )
        Spacer(Modifier.width(10.dp))
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // When on, the row shows a plain label instead of a button, so there is nothing to tap.
        if (on) Text("فعال", color = MaterialTheme.colorScheme.onSurfaceVariant)
        else TextButton(onClick = onFix) { Text("فعال‌سازی") }
    }
}
