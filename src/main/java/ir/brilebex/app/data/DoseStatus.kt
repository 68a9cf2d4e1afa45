package ir.brilebex.app.data

import kotlinx.serialization.Serializable

/** The outcome recorded for one dose. Serialized by constant name. */
@Serializable
enum class DoseStatus { TAKEN, SKIPPED }
