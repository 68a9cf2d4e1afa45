package ir.brilebex.app.data

import kotlinx.serialization.Serializable

/** How often a regimen repeats. */
@Serializable
enum class Frequency(val label: String) {
    /**
     * Serialized by constant name, not label, so renaming breaks stored values.
     */
    DAILY("هر روز"),
    WEEKDAYS("روزهای خاص"),
    INTERVAL("هر چند روز"),
    AS_NEEDED("در صورت نیاز"),
}
