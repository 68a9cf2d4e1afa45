/*
 * Builds the app's Material 3 theme from light and dark color schemes, rounded shapes and a
 * typography made from font files in the app's assets, and also exposes a palette that callers
 * index by number. BrilebexTheme turns the mode integer into a dark or light scheme through
 * isAppInDarkTheme. It loads the font family once and derives the typography from it, then wraps
 * the content in MaterialTheme. Inside that, it forces right-to-left layout and can enlarge text
 * by replacing LocalDensity with a scaled font scale.
 */
package ir.brilebex.app.ui.theme

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Any color role not named here keeps the lightColorScheme default, and surface is given the same
 * value as background.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF0F8B7E),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCDEFE8),
    onPrimaryContainer = Color(0xFF00201C),
    secondary = Color(0xFF4A635F),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDDE8E5),
    onSecondaryContainer = Color(0xFF06201C),
    tertiary = Color(0xFFB7700F),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFE6C2),
    onTertiaryContainer = Color(0xFF3A2300),
    background = Color(0xFFF6F8F7),
    onBackground = Color(0xFF171D1C),
    surface = Color(0xFFF6F8F7),
    onSurface = Color(0xFF171D1C),
    surfaceVariant = Color(0xFFE3EBE9),
    onSurfaceVariant = Color(0xFF5B6664),
    error = Color(0xFFC93C3C),
    onError = Color.White,
    errorContainer = Color(0xFFFDE2E0),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFFB9C5C2),
    outlineVariant = Color(0xFFDCE4E2),
    surfaceContainer = Color(0xFFEFF4F2),
    surfaceContainerHigh = Color(0xFFE9EFED),
    surfaceContainerHighest = Color(0xFFE3EAE8),
    surfaceContainerLow = Color(0xFFFFFFFF),
    surfaceContainerLowest = Color.White,
)

/**
 * This is the dark counterpart of Light, with the same set of roles overridden, so switching modes
 * never mixes in defaults for one scheme only.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF5FD6C4),
    onPrimary = Color(0xFF003731),
    primaryContainer = Color(0xFF005048),
    onPrimaryContainer = Color(0xFFA6F2E4),
    secondary = Color(0xFFB1CCC7),
    onSecondary = Color(0xFF1C3531),
    secondaryContainer = Color(0xFF334B47),
    onSecondaryContainer = Color(0xFFCCE8E2),
    tertiary = Color(0xFFF2BD6B),
    onTertiary = Color(0xFF452B00),
    tertiaryContainer = Color(0xFF5E4100),
    onTertiaryContainer = Color(0xFFFFDDB0),
    background = Color(0xFF0F1413),
    onBackground = Color(0xFFDDE4E2),
    surface = Color(0xFF0F1413),
    onSurface = Color(0xFFDDE4E2),
    surfaceVariant = Color(0xFF3F4947),
    onSurfaceVariant = Color(0xFFA9B5B2),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF7A2020),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF5F6B69),
    outlineVariant = Color(0xFF2E3735),
    surfaceContainer = Color(0xFF1B2120),
    surfaceContainerHigh = Color(0xFF252B2A),
    surfaceContainerHighest = Color(0xFF303635),
    surfaceContainerLow = Color(0xFF171D1C),
    surfaceContainerLowest = Color(0xFF0A0F0E),
)

/**
 * رنگ‌هایی که به‌ترتیب شماره به داروها داده می‌شوند.
 */
val MedColors = listOf(
    Color(0xFF0F8B7E),
    Color(0xFF3B6FD8),
    Color(0xFF8E5BD6),
    Color(0xFFD6517D),
    Color(0xFFE07A2E),
    Color(0xFFC9A227),
    Color(0xFF4C9A3F),
    Color(0xFF6B7280),
)

/**
 * رنگ سبز موفقیت.
 */
val Success = Color(0xFF2E9E5B)

/**
 * Components that read MaterialTheme.shapes get these corner radii; for example, a medium shape is
 * rounded by 18.dp.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

/** رنگ دارو بر اساس شماره‌اش تکرار می‌شود تا همیشه یکسان رندر شود. */
fun medColor(index: Int): Color = MedColors[index.mod(MedColors.size)]

/**
 * وزن‌های Vazirmatn موجود در assets/fonts را بار می‌کند؛ اگر وزن Regular نباشد فونت پیش‌فرض برمی‌گردد.
 */
private fun loadFontFamily(context: Context): FontFamily {
    // If list returns null or throws, the result becomes an empty set, so no weights match and the
    // default font is used.
    val files = runCatching { context.assets.list("fonts")?.toSet() }.getOrNull().orEmpty()
    // Only weights whose files are present in the listing are kept, so a single missing file drops
    // just that weight.
    val defs = listOf(
        "Vazirmatn-Regular.ttf" to FontWeight.Normal,
        "Vazirmatn-Medium.ttf" to FontWeight.Medium,
        "Vazirmatn-SemiBold.ttf" to FontWeight.SemiBold,
        "Vazirmatn-Bold.ttf" to FontWeight.Bold,
        "Vazirmatn-ExtraBold.ttf" to FontWeight.ExtraBold,
    ).filter { it.first in files }
    // Without the Regular file the whole family is abandoned, even if other weights exist; for
    // example, a folder holding only the Bold file gives FontFamily.Default.
    if (defs.none { it.second == FontWeight.Normal }) return FontFamily.Default
    // The "fonts/" prefix matches the directory listed above, since the listing returns bare file
    // names.
    return FontFamily(defs.map { (file, weight) -> Font("fonts/$file", context.assets, weight) })
}

/**
 * همهٔ سبک‌ها با خانوادهٔ فونت داده‌شده، فاصلهٔ حروف صفر و ارتفاع سطر ۱٫۴۵ برابر اندازهٔ فونت ساخته می‌شوند.
 */
private fun typography(family: FontFamily): Typography {
    val base = Typography()
    // Weight is replaced only when one is passed. Line height is computed from this style's size,
    // so a 14.sp style gets 20.3.sp.
    fun TextStyle.f(weight: FontWeight? = null) = copy(fontFamily = family, fontWeight = weight ?: fontWeight, letterSpacing = 0.em, lineHeight = fontSize * 1.45f)
    // b and sb are applied after f, so they override whatever weight f left in place.
    fun TextStyle.b() = copy(fontWeight = FontWeight.Bold)
    fun TextStyle.sb() = copy(fontWeight = FontWeight.SemiBold)
    // The bodyLarge line height is computed inside f before the 16.sp override, so it follows the
    // base size rather than the new one.
    return Typography(
        displayLarge = base.displayLarge.f().b(),
        displayMedium = base.displayMedium.f().b(),
        displaySmall = base.displaySmall.f().b(),
        headlineLarge = base.headlineLarge.f().b(),
        headlineMedium = base.headlineMedium.f().b(),
        headlineSmall = base.headlineSmall.f().b(),
        titleLarge = base.titleLarge.f().b(),
        titleMedium = base.titleMedium.f().sb(),
        titleSmall = base.titleSmall.f().sb(),
        bodyLarge = base.bodyLarge.f().copy(fontSize = 16.sp),
        bodyMedium = base.bodyMedium.f(),
        bodySmall = base.bodySmall.f(),
        labelLarge = base.labelLarge.f().sb(),
        labelMedium = base.labelMedium.f(FontWeight.Medium),
        labelSmall = base.labelSmall.f(FontWeight.Medium),
    )
}

/** تشخیص تیره/روشن بودن تم بر اساس حالت انتخاب‌شده. */
@Composable
fun isAppInDarkTheme(themeMode: Int): Boolean = when (themeMode) {
    // Only the values 1 and 2 force a mode; 0, negative or any other number follows the system
    // setting.
    1 -> false
    2 -> true
    else -> isSystemInDarkTheme()
}

/**
 * themeMode is passed through to isAppInDarkTheme, and largeText enlarges scalable text only.
 * content is composed under this theme with a right-to-left layout direction.
 */
@Composable
fun BrilebexTheme(
    themeMode: Int = 0,   // ۰ سیستم، ۱ روشن، ۲ تیره
    largeText: Boolean = false,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Calling remember without keys loads the fonts once for this composition, so a later change
    // of context does not reload them.
    val family = remember { loadFontFamily(context) }
    // This is also computed once; it depends only on family, which is itself fixed after the first
    // composition.
    val typography = remember { typography(family) }
    // Read outside the provider below. A BrilebexTheme nested inside another with largeText
    // multiplies again, giving 1.2 × 1.2 = 1.44.
    val defaultDensity = LocalDensity.current

    // In system mode this reads isSystemInDarkTheme, so a change in the system setting recomposes
    // with the other scheme.
    val baseColors = if (isAppInDarkTheme(themeMode)) Dark else Light

    MaterialTheme(colorScheme = baseColors, shapes = AppShapes, typography = typography) {
        // The pixel density is kept and only fontScale changes, so dp sizes stay the same while sp
        // text grows. For example, a system scale of 1.15 with largeText becomes 1.38.
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Rtl,
            LocalDensity provides Density(
                defaultDensity.density,
                fontScale = defaultDensity.fontScale * (if (largeText) 1.2f else 1f),
            ),
        ) { content() }
    }
}
