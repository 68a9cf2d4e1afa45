/*
 * Holds a fixed list of drug names and turns it into autocomplete suggestions for a typed query,
 * ranking prefix matches ahead of names that only contain the query.
 */
package ir.brilebex.app.data

/**
 * A small built-in catalog of common drug names used for autocomplete
 * suggestions.
 */
object DrugNames {

    /**
     * Catalog order breaks ties within each rank, because the sort in suggest is stable.
     */
    val all: List<String> = listOf(
        "استامینوفن", "ایبوپروفن", "آسپرین", "ناپروکسن", "دیکلوفناک",
        "سلکوکسیب", "مفنامیک اسید", "متفورمین", "گلی‌بنکلامید", "گلیکلازید",
        "سیتاگلیپتین", "امپاگلیفلوزین", "انسولین", "لووتیروکسین", "متی‌مازول",
        "آتورواستاتین", "رزواستاتین", "سیمواستاتین", "لوزارتان", "والزارتان",
        "آملودیپین", "متوپرولول", "آتنولول", "پروپرانولول", "کارودیلول",
        "کاپتوپریل", "انالاپریل", "هیدروکلروتیازید", "فوروزماید", "اسپیرونولاکتون",
        "تریامترن اچ", "کلوپیدوگرل", "وارفارین", "ریواروکسابان", "آپیکسابان",
        "نیتروگلیسیرین", "دیگوکسین", "امپرازول", "پنتوپرازول", "اسومپرازول",
        "فاموتیدین", "متوکلوپرامید", "اندانسترون", "دایمتیکون",
        "آموکسی‌سیلین", "کوآموکسی‌کلاو", "سفالکسین", "سفیکسیم", "آزیترومایسین",
        "کلاریترومایسین", "سیپروفلوکساسین", "مترونیدازول", "داکسی‌سایکلین",
        "کوتریموکسازول", "فلوکونازول",
        "آسیکلوویر", "ستیریزین", "لوراتادین", "فکسوفنادین", "کلرفنیرامین",
        "مونته‌لوکاست", "سالبوتامول", "فلوتیکازون", "پردنیزولون", "دگزامتازون",
        "سرترالین", "فلوکستین", "اسیتالوپرام", "سیتالوپرام", "ونلافاکسین",
        "آمی‌تریپتیلین", "نورتریپتیلین", "آلپرازولام",
        "کلونازپام", "لورازپام", "دیازپام", "بوسپیرون",
        "کوئتیاپین", "ریسپریدون", "اولانزاپین", "کاربامازپین",
        "سدیم والپروات", "لاموتریژین", "لوتیراستام", "گاباپنتین", "پره‌گابالین",
        "تامسولوسین", "فیناستراید", "آلندرونات", "آلوپورینول", "کلشی‌سین",
        "هیدروکسی‌کلروکین", "متوترکسات", "کلسیم", "کلسیم دی", "ویتامین د",
        "آهن", "فروس سولفات", "اسید فولیک", "ویتامین ب۱۲", "ب کمپلکس",
        "منیزیم", "زینک", "امگا ۳", "مولتی‌ویتامین", "قرص ضدبارداری",
        "پروژسترون", "لتروزول", "تاموکسیفن",
    )

    /** Returns up to [limit] names containing [query], names that start with it first. */
    fun suggest(query: String, limit: Int = 6): List<String> {
        // Surrounding spaces are dropped, but matching against the stored names stays exact,
        // character for character.
        val q = query.trim()
        // A blank or single-character query returns no suggestions at all.
        if (q.length < 2) return emptyList()
        // A name exactly equal to the query is skipped. For example, the query "پرازول" is found
        // inside three names and none start with it, so all three get rank 1, keep their catalog
        // order, and are then cut to limit.
        return all.asSequence()
            .filter { it != q && (it.startsWith(q) || it.contains(q)) }
            .sortedBy { if (it.startsWith(q)) 0 else 1 }
            .take(limit)
            .toList()
    }
}
