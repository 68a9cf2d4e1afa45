/*
 * Shows the screen for one navigation route and wires each screen's callbacks to the shared route
 * stack, so moving between screens only pushes or pops entries. The selected tab index, app data
 * and notification flag are read from state the caller owns, and the tab setter stores the tab's
 * ordinal.
 */
package ir.brilebex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import ir.brilebex.app.data.AppData
import ir.brilebex.app.data.Repository
import ir.brilebex.app.ui.auth.LoginScreen
import ir.brilebex.app.ui.meds.EditMedScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RouteContent(
    private val tabState: MutableIntState,
    private val requestNotifications: () -> Unit,
    private val toast: (String) -> Unit,
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val dataState: State<AppData>,
    private val canNotifyState: MutableState<Boolean>,
    private val stack: SnapshotStateList<Route>,
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, route: Route) {
        when (route) {
        Route.Home -> Home(Tab.entries[tabState.intValue], { tabState.intValue = it.ordinal }, dataState.value, canNotifyState.value, requestNotifications, onAddMed = { stack.push(Route.EditMed(null)) }, onOpenMed = { stack.push(Route.EditMed(it)) }, onLogin = { stack.push(Route.Login) }, toast = toast,)
        is Route.EditMed -> {
            // Keyed on the route, so the medicine is looked up once per route; a null id means
            // adding, and the screen gets null.
            val med = remember(route) { route.id?.let { dataState.value.medicine(it) } }
            EditMedScreen(med, onDone = { stack.pop() })
        }
        // On login, notifications are enabled in a coroutine, the route is popped, permission is
        // requested only if missing, and any message is toasted.
        Route.Login -> LoginScreen(onDone = { message ->
            scope.launch { repo.updateSettings { it.copy(notifications = true) } }
            stack.pop()
            if (!canNotifyState.value) requestNotifications()
            if (message != null) toast(message)
        }, onBack = { stack.pop() },)
    }
}
}
