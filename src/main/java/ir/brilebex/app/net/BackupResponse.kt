/*
 * Holds a fetched cloud backup: the serialized data string and its update time.
 */
package ir.brilebex.app.net

import kotlinx.serialization.Serializable

@Serializable
data class BackupResponse(val data: String, val updatedAt: Long)
