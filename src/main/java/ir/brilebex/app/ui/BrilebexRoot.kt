/*
 * Hosts the root composable and the home tab scaffold. BrilebexRoot observes the repository's
 * data, keeps a hand-managed stack of routes that starts at Home plus a saved tab index, and draws
 * the top route through AnimatedContent, picking the slide direction by comparing route depths. It
 * also owns state that it passes to every route: a snackbar-backed toast, the
 * notification-permission flag and a callback that either asks for the permission or opens system
 * settings. Home draws the bottom navigation bar and a conditional add button, and cross-fades
 * between tab bodies.
 */
package ir.brilebex.app.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.brilebex.app.data.AppData
import ir.brilebex.app.data.Repository
import ir.brilebex.app.net.CloudSync
import ir.brilebex.app.reminder.Notifications
import ir.brilebex.app.reminder.ReminderScheduler
import ir.brilebex.app.ui.theme.BrilebexTheme
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// root — manual back-stack with slide transitions
// ---------------------------------------------------------------------------

@Composable
fun BrilebexRoot() {
    val context = LocalContext.current
    // Remembered so that recomposition reuses the same repository handle instead of calling get
    // again.
    val repo = remember { Repository.get(context) }
    // The State object itself is kept, not just its value, so RouteContent receives it, while the
    // delegated data read below drives the theme.
    val dataState = repo.data.collectAsStateWithLifecycle()
    val data by dataState
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Each call launches in the root scope; showSnackbar suspends until its message is dismissed,
    // so several quick toasts show one after another.
    val toast: (String) -> Unit = { msg -> scope.launch { snackbarHostState.showSnackbar(msg) } }

    // The stack uses plain remember while the tab uses rememberSaveable, so after activity
    // recreation the app shows Home again with the last tab still selected.
    val stack = remember { mutableStateListOf<Route>(Route.Home) }
    // The tab is stored as its ordinal Int so that it can be saved; comparisons below use
    // Tab.TODAY.ordinal.
    val tabState = rememberSaveable { mutableIntStateOf(Tab.TODAY.ordinal) }
    var tab by tabState

    // Back discipline: an open screen pops first; on a tab root, non-Home tab
    // returns to Today; Home just leaves the app (system handles it).
    val canPop = stack.size > 1
    // Enabled only while at least one route sits above Home.
    BackHandler(enabled = canPop) { stack.pop() }
    // The two enable conditions exclude each other (size above 1 versus exactly 1), so at most one
    // handler consumes a back press.
    BackHandler(enabled = stack.size == 1 && tab != Tab.TODAY.ordinal) { tab = Tab.TODAY.ordinal }

    /** Notification permission: on Android 13+, ask inline the first time;
     * afterwards (or below 13) open the system app-notification settings so
     * the user can act. Re-checked on resume and after the permission result. */
    val canNotifyState = remember { mutableStateOf(Notifications.canPost(context)) }
    // Plain remember is enough because every resume and every permission result rewrites this
    // value.
    var canNotify by canNotifyState
    // Saveable so that a rotation does not relaunch the inline prompt; once it is true, every
    // later request opens settings.
    var askedOnce by rememberSaveable { mutableStateOf(false) }
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { canNotify = Notifications.canPost(context) }
    val requestNotifications: () -> Unit = {
        if (Build.VERSION.SDK_INT >= 33 && !askedOnce) {
            askedOnce = true
            permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
            )
        }
    }
    // Re-check permission + re-arm alarms whenever we're (re)foregrounded.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        canNotify = Notifications.canPost(context)
        // Runs on the first resume too, so reminders are scheduled from repo.current at startup
        // and again after each return to the foreground.
        ReminderScheduler.schedule(context, repo.current)
    }

    // Cloud sync on app open
    LaunchedEffect(Unit) {
        // The Unit key runs this once per entry into composition, and the coroutine is cancelled
        // if the root leaves composition.
        CloudSync.onAppOpen(context, repo)
    }

    BrilebexTheme(themeMode = data.settings.theme, largeText = data.settings.largeText) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(Modifier.fillMaxSize()) {
                // last() throws on an empty list; the back handler here pops only while more than
                // one route remains.
                val top = stack.last()
                // For example, going from a depth-0 route to a depth-1 route slides the new screen
                // in from a full width to the right while the old one shifts a quarter width left;
                // equal or lower depth takes the reverse, backward-looking animation.
                AnimatedContent(
                    targetState = top,
                    transitionSpec = {
                        if (targetState.depth() > initialState.depth()) {
                            (slideInHorizontally { it } + fadeIn()) togetherWith
                                (slideOutHorizontally { -it / 4 } + fadeOut())
                        } else {
                            (slideInHorizontally { -it / 4 } + fadeIn()) togetherWith
                                (slideOutHorizontally { it } + fadeOut())
                        }
                    },
                    label = "nav",
                ) { route -> RouteContent(tabState, requestNotifications, toast, scope, repo, dataState, canNotifyState, stack)(this, route) }

                // ── Snackbar host owned at the root so all screens share it ──
                SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp))
            }
        }
    }
}

// ===========================================================================
// Home — tab scaffold with state-based switching
// ===========================================================================

@Composable
internal fun Home(
    tab: Tab,
    onTab: (Tab) -> Unit,
    data: AppData,
    canNotify: Boolean,
    onRequestNotifications: () -> Unit,
    onAddMed: () -> Unit,
    onOpenMed: (String) -> Unit,
    onLogin: () -> Unit,
    toast: (String) -> Unit,
) {
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest) {
                // One item per Tab entry, in declaration order; a click only reports the tab
                // through onTab, and the selection changes when the caller updates tab.
                Tab.entries.forEach { t ->
                    val selected = tab == t
                    NavigationBarItem(
                        selected = selected,
                        onClick = { onTab(t) },
                        icon = { Icon(t.icon, contentDescription = t.label) },
                        label = { Text(t.label, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium) },
                    )
                }
            }
        },
        floatingActionButton = {
            val showFab = (tab == Tab.TODAY || tab == Tab.MEDS)
            if (showFab && data.medicines.isNotEmpty()) {
                // Shown only on TODAY or MEDS and only when at least one medicine exists, so an
                // empty list leaves its own add entry point to the tab body.
                ExtendedFloatingActionButton(
                    text = { Text("افزودن دارو", fontWeight = FontWeight.Bold) },
                    icon = { Icon(Icons.Filled.Add, null) },
                    onClick = onAddMed,
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        AnimatedContent(
            targetState = tab,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "tab",
        ) { t ->
            HomeTabContent(t, padding, data, canNotify, onRequestNotifications, onAddMed, onOpenMed, onLogin, toast)
        }
    }
}
