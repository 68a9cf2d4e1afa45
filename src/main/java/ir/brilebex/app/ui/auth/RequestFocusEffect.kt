/*
 * Asks the given FocusRequester to move input focus to its target.
 */
package ir.brilebex.app.ui.auth

import androidx.compose.ui.focus.FocusRequester

internal suspend fun RequestFocusEffect(focus: FocusRequester) {
    focus.requestFocus()
}
