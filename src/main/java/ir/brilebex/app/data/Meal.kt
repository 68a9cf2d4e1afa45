package ir.brilebex.app.data

import kotlinx.serialization.Serializable

/** The relation of a dose to a meal. */
@Serializable
enum class Meal(val label: String) {
    /**
     * Serialized by constant name. Labels can change, but renames break saved data.
     */
    ANY("فرقی ندارد"),
    EMPTY("ناشتا"),
    BEFORE("قبل از غذا"),
    WITH("همراه غذا"),
    AFTER("بعد از غذا"),
}
