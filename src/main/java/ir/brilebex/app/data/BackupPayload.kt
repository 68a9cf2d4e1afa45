/*
 * Gathers medicines, dose logs, vitals and settings with an export time and a format version into
 * one serializable backup record.
 */
package ir.brilebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BackupPayload(
    val version: Int = 1,
    val exportedAt: Long,
    val medicines: List<Medicine>,
    val logs: List<DoseLog>,
    val vitals: List<Vital>,
    val settings: Settings,
)
