/*
 * Stores the given name and turns notifications on in one settings update.
 */
package ir.brilebex.app.ui

import ir.brilebex.app.data.Repository

internal suspend fun Repository.updateSettingsName(name: String) {
    updateSettings { it.copy(name = name, notifications = true) }
}
