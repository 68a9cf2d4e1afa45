/*
 * Wraps an error code as an exception and maps it to a Persian message for the user, with an
 * optional retry delay used by the cooldown text.
 */
package ir.brilebex.app.net

import ir.brilebex.app.util.Fa

/**
 * The code is also the exception message. Any code not matched below, including an unknown one,
 * gets a generic try-later message. retryAfter is read only for cooldown, and 60 is used when it
 * is null.
 */
class ApiException(val code: String, val retryAfter: Int? = null) : Exception(code) {
    // Persian message keyed off the error codes.
    val persian: String
        get() = when (code) {
            "invalid_phone" -> "شماره موبایل معتبر نیست. مثلاً ۰۹۱۲۳۴۵۶۷۸۹"
            "cooldown" -> "لطفاً ${Fa.num(retryAfter ?: 60)} ثانیه دیگر دوباره تلاش کنید."
            "too_many" -> "درخواست‌ها زیاد بود. کمی بعد دوباره تلاش کنید."
            "invalid_code" -> "کد واردشده درست نیست."
            "code_expired" -> "کد منقضی شده است. کد جدید بگیرید."
            "code_locked" -> "تعداد تلاش‌ها زیاد بود. کد جدید بگیرید."
            "sms_not_configured", "sms_failed" -> "ارسال پیامک انجام نشد. چند دقیقه بعد دوباره تلاش کنید."
            "backup_too_large" -> "حجم اطلاعات برای پشتیبان ابری زیاد است. از «ذخیره در فایل» استفاده کنید."
            "invalid_name" -> "نام را وارد کنید."
            "no_backup" -> "پشتیبانی روی سرور پیدا نشد."
            "unauthorized" -> "نشست شما منقضی شده است. دوباره وارد شوید."
            "network" -> "اتصال به اینترنت برقرار نشد. اینترنت گوشی را بررسی کنید."
            else -> "مشکلی پیش آمد. کمی بعد دوباره تلاش کنید."
        }
}
