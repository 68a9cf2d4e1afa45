package ir.brilebex.app.ui.settings

/** An action that needs a confirmation dialog before it runs. */
enum class Confirm(
    val title: String,
    val body: String,
    val confirm: String,
    val danger: Boolean,
) {
    /**
     * Medicines and history on this phone are replaced by the cloud backup.
     */
    RESTORE(
        "بازیابی از فضای ابری؟",
        "داروها و سابقه‌ی روی این گوشی با نسخه‌ی پشتیبان جایگزین می‌شود.",
        "بازیابی",
        false,
    ),
    LOGOUT(
        "خروج از حساب؟",
        "اطلاعات روی گوشی می‌ماند، اما دیگر پشتیبان ابری گرفته نمی‌شود.",
        "خروج",
        false,
    ),
    /**
     * The only entry with danger set; the server account and backup are erased for good, while
     * data on this phone stays.
     */
    DELETE_ACCOUNT(
        "حذف حساب؟",
        "حساب و نسخه‌ی پشتیبان شما برای همیشه از سرور پاک می‌شود. اطلاعات روی این گوشی دست نمی‌خورد.",
        "حذف همیشگی",
        true,
    ),

    /** Replaces the data on this device with the contents of a chosen file. */
    IMPORT(
        "بازیابی از فایل؟",
        "داروها و سابقه‌ی روی این گوشی با محتوای فایل جایگزین می‌شود.",
        "انتخاب فایل",
        false,
    ),
}
