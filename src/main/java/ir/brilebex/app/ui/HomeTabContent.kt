/*
 * Shows the screen for the selected Tab, giving each screen the shared AppData and the outer
 * padding plus only the callbacks it uses; toast and onLogin reach only the settings screen.
 */
package ir.brilebex.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

import ir.brilebex.app.data.AppData
import ir.brilebex.app.ui.meds.MedsScreen
import ir.brilebex.app.ui.report.ReportScreen
import ir.brilebex.app.ui.settings.SettingsScreen
import ir.brilebex.app.ui.today.TodayScreen

/** The screen shown for the selected top-level destination. */
@Composable
internal fun HomeTabContent(
    tab: Tab,
    padding: PaddingValues,
    data: AppData,
    canNotify: Boolean,
    onRequestNotifications: () -> Unit,
    onAddMed: () -> Unit,
    onOpenMed: (String) -> Unit,
    onLogin: () -> Unit,
    toast: (String) -> Unit,
) = when (tab) {
    // As the function's expression body, this when must cover every Tab, so a new Tab value needs
    // a branch here.
    Tab.TODAY -> TodayScreen(data, canNotify, onRequestNotifications, onAddMed, onOpenMed, padding)
    Tab.MEDS -> MedsScreen(data, onAddMed, onOpenMed, padding)
    Tab.REPORT -> ReportScreen(data, padding)
    Tab.SETTINGS -> SettingsScreen(data, onLogin, onRequestNotifications, toast, padding)
}
