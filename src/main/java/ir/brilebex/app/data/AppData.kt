/*
 * Serializable snapshot of all app state, with lookups returning the first matching entry or null.
 */
package ir.brilebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AppData(
    val version: Int = 1,
    val medicines: List<Medicine> = emptyList(),
    val logs: List<DoseLog> = emptyList(),
    val snoozes: List<Snooze> = emptyList(),
    val vitals: List<Vital> = emptyList(),
    val settings: Settings = Settings(),
    val account: Account? = null,
) {
    fun medicine(id: String) = medicines.firstOrNull { it.id == id }
    /**
     * Logs match on medicine id, day and minute together; duplicates resolve to the first listed.
     */
    fun log(medId: String, day: Long, minute: Int) =
        logs.firstOrNull { it.medId == medId && it.day == day && it.minute == minute }
}
