/*
 * Serializable record of one vital reading, where v2 and note are optional with defaults.
 */
package ir.brilebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Vital(
    val id: String,
    val type: VitalType,
    val v1: Double,
    val v2: Double? = null,
    val at: Long,
    val note: String = "",
)
