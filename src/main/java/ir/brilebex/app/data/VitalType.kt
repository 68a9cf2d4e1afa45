/*
 * Serializable set of vital kinds, each carrying a Persian display label and a unit string.
 */
package ir.brilebex.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class VitalType(val label: String, val unit: String) {
    BLOOD_PRESSURE("فشار خون", "میلی‌متر جیوه"),
    SUGAR("قند خون", "میلی‌گرم در دسی‌لیتر"),
    HEART_RATE("ضربان قلب", "بار در دقیقه"),
    WEIGHT("وزن", "کیلوگرم"),
    TEMPERATURE("دمای بدن", "درجه"),
}
