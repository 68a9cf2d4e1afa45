/*
 * Holds the user's preferences as one serializable value; every field has a default, so decoding
 * fills any absent field with it.
 */
package ir.brilebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    val name: String = "",
    val onboarded: Boolean = false,
    val largeText: Boolean = false,
    val theme: Int = 0,
    val snoozeMinutes: Int = 10,
    val followUpMinutes: Int = 15,
    val restored: Boolean = false,
    val notifications: Boolean = false,
    val fontSize: Int = 0,
)
