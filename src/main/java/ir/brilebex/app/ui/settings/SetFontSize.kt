/*
 * Saves a font size by copying current settings with only fontSize changed.
 */
package ir.brilebex.app.ui.settings

import ir.brilebex.app.data.Repository

private suspend fun setFontSize(repo: Repository, fontSizeSp: Int) {
    repo.updateSettings { s -> s.copy(fontSize = fontSizeSp) }
}
