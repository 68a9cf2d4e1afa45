/*
 * Lists the dosage forms, each pairing a display label with the unit its amounts are counted in.
 */
package ir.brilebex.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class MedForm(val label: String, val unit: String) {
    TABLET("قرص", "عدد"),
    CAPSULE("کپسول", "عدد"),
    SYRUP("شربت", "میلی‌لیتر"),
    DROPS("قطره", "قطره"),
    INJECTION("آمپول", "عدد"),
    INHALER("اسپری", "پاف"),
    CREAM("پماد", "بار"),
    SACHET("ساشه", "عدد"),
    OTHER("سایر", "واحد"),
}
