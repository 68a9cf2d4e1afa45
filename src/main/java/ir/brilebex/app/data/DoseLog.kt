package ir.brilebex.app.data

import kotlinx.serialization.Serializable

/**
 * One recorded dose: the slot (medicine, epoch-day, minute), its outcome, the moment it was
 * logged and the amount it took from stock.
 */
@Serializable
data class DoseLog(
    val medId: String,
    val day: Long,
    val minute: Int,
    val status: DoseStatus,
    val at: Long,
    val amount: Double,
)
