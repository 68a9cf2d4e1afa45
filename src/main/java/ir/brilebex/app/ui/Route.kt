package ir.brilebex.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

/** A screen on the root back stack; Home holds the tabs. */
sealed interface Route {
    data object Home : Route
    data class EditMed(val id: String?) : Route
    data object Login : Route

    /** How deep the screen sits: pushed screens slide in over Home. */
    fun depth(): Int = if (this == Home) 0 else 1
}

internal fun SnapshotStateList<Route>.push(r: Route) = add(r)
// Never removes the root, so the stack is never empty and stack.last() cannot throw.
internal fun SnapshotStateList<Route>.pop() { if (size > 1) removeAt(lastIndex) }
