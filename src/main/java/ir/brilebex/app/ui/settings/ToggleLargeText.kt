/*
 * Flips the largeText value that updateSettings passes in, leaving other settings unchanged.
 */
package ir.brilebex.app.ui.settings

import ir.brilebex.app.data.Repository

internal suspend fun toggleLargeText(repo: Repository) {
    repo.updateSettings { s -> s.copy(largeText = !s.largeText) }
}
