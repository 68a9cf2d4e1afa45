/*
 * A serializable snooze entry with medId, day, minute and fireAt; auto defaults to false.
 */
package ir.brilebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Snooze(
    val medId: String,
    val day: Long,
    val minute: Int,
    val fireAt: Long,
    val auto: Boolean = false,
)
