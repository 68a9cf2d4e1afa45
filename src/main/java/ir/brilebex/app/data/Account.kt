package ir.brilebex.app.data

import kotlinx.serialization.Serializable

/** The signed-in phone account; ready once sign-in has finished its first sync. */
@Serializable
data class Account(
    val phone: String,
    val token: String,
    val ready: Boolean = false,
    val lastBackupAt: Long? = null,
)
