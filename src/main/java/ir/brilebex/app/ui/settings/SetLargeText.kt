/*
 * Sets largeText to the given value, copying all other settings unchanged.
 */
package ir.brilebex.app.ui.settings

import ir.brilebex.app.data.Repository

internal suspend fun setLargeText(repo: Repository, enabled: Boolean) {
    repo.updateSettings { s -> s.copy(largeText = enabled) }
}
