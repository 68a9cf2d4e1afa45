/*
 * Renders a settings list item as a section heading above an AppCard, whose body
 * ReminderCardContent draws from every parameter, passed on unchanged.
 */
package ir.brilebex.app.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.brilebex.app.ui.components.AppCard
import ir.brilebex.app.ui.components.SectionTitle

@Composable
internal fun LazyItemScope.ReminderReliabilityItem(
    canNotify: Boolean,
    onRequestNotifications: () -> Unit,
    canExact: Boolean,
    context: Context,
    batteryFree: Boolean,
) {
    SectionTitle("اطمینان از رسیدن یادآوری\u200cها")
    AppCard {
        // Arguments are passed by position, so their order must match ReminderCardContent's
        // parameter list.
        ReminderCardContent(canNotify, onRequestNotifications, canExact, context, batteryFree)
    }
}
