/*
 * Builds a Material 3 theme from a light and a dark color scheme, a type scale drawn from one
 * variable font, fixed corner radii and a set of fixed colors. SholatTheme chooses the scheme from
 * the system dark-mode setting, wraps content in MaterialTheme, and then provides the fixed colors
 * through LocalSereneFixedColors. Composables below it can therefore read both MaterialTheme
 * values and the fixed colors. The fixed colors are the same object in light and dark mode.
 */
package id.garrilor.sholat

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Light scheme. Any color role not named here keeps the lightColorScheme default.
 */
private val SereneLight = lightColorScheme(
    primary = Color(0xFF003629), onPrimary = Color.White,
    primaryContainer = Color(0xFF1B4D3E), onPrimaryContainer = Color(0xFFBAEED9),
    secondary = Color(0xFF486551), onSecondary = Color.White,
    secondaryContainer = Color(0xFFCAEBD1), onSecondaryContainer = Color(0xFF314D3A),
    tertiary = Color(0xFF604100),
    tertiaryContainer = Color(0xFFFFDEAD),
    background = Color(0xFFFCF9F3), onBackground = Color(0xFF1C1C18),
    surface = Color(0xFFFCF9F3), onSurface = Color(0xFF1C1C18),
    onSurfaceVariant = Color(0xFF404945),
    surfaceTint = Color(0xFF376757),
    outline = Color(0xFF707974), outlineVariant = Color(0xFFC0C9C3),
    surfaceContainerLowest = Color.White, surfaceContainerLow = Color(0xFFF6F3ED),
    surfaceContainer = Color(0xFFF0EEE8), surfaceContainerHigh = Color(0xFFEBE8E2),
    surfaceContainerHighest = Color(0xFFE5E2DC)
)

/**
 * Dark scheme. It sets no tertiary or surfaceTint, so those keep the darkColorScheme defaults.
 * primaryContainer and onPrimaryContainer match the light scheme.
 */
private val SereneDark = darkColorScheme(
    primary = Color(0xFF9ED1BD), onPrimary = Color(0xFF003629),
    primaryContainer = Color(0xFF1B4D3E), onPrimaryContainer = Color(0xFFBAEED9),
    secondary = Color(0xFFAECEB6), onSecondary = Color(0xFF042011),
    secondaryContainer = Color(0xFF314D3A), onSecondaryContainer = Color(0xFFCAEBD1),
    background = Color(0xFF111814), onBackground = Color(0xFFE5E2DC),
    surface = Color(0xFF111814), onSurface = Color(0xFFE5E2DC),
    onSurfaceVariant = Color(0xFFC0C9C3),
    outline = Color(0xFF8A938D), outlineVariant = Color(0xFF404945),
    surfaceContainerLowest = Color(0xFF0C130F), surfaceContainerLow = Color(0xFF18201B),
    surfaceContainer = Color(0xFF1D251F), surfaceContainerHigh = Color(0xFF283029),
    surfaceContainerHighest = Color(0xFF333B34)
)

/**
 * Single regular face from a bundled font resource, with no other weights registered.
 */
val ArabicReadingFont = FontFamily(Font(R.font.amiri_regular))

val MaterialSymbolsFont = FontFamily(Font(R.font.material_symbols_outlined))

/**
 * The same variable font resource is registered five times. Each entry's FontVariation weight
 * equals its FontWeight, so a style asking for 600 gets the 600 entry with the weight axis set to
 * 600. Requests for unlisted weights are resolved by Compose font matching to one of these
 * entries.
 */
@OptIn(ExperimentalTextApi::class)
private val JakartaFont = FontFamily(
    listOf(400, 500, 600, 700, 800).map { weight ->
        Font(
            R.font.plus_jakarta_sans,
            FontWeight(weight),
            variationSettings = FontVariation.Settings(FontVariation.weight(weight))
        )
    }
)

/**
 * Size and line height are in sp, and tracking is in em, a fraction of font size. For example,
 * serene(40, 48, 700, -0.02) gives 40sp bold text on a 48sp line, with letter spacing of -0.8sp
 * (0.02 × 40).
 */
private fun serene(size: Int, line: Int, weight: Int, tracking: Double = 0.0): TextStyle = TextStyle(fontSize = size.sp, fontWeight = FontWeight(weight), fontFamily = JakartaFont, letterSpacing = tracking.em, lineHeight = line.sp)

/**
 * Overrides all fifteen Material 3 text roles. Only weights 400, 600 and 700 of the loaded font
 * are used here.
 */
private val SereneTypography = Typography(
    displayLarge = serene(40, 48, 700, -0.02), displayMedium = serene(36, 44, 700, -0.02),
    displaySmall = serene(32, 40, 700, -0.01), headlineLarge = serene(28, 36, 700, -0.01),
    headlineMedium = serene(24, 32, 600, -0.01), headlineSmall = serene(20, 28, 600), titleLarge = serene(18, 24, 600),
    titleMedium = serene(16, 22, 600), titleSmall = serene(14, 20, 600, 0.01), bodyLarge = serene(16, 24, 400),
    bodyMedium = serene(14, 20, 400), bodySmall = serene(12, 16, 400), labelLarge = serene(14, 20, 600, 0.01),
    labelMedium = serene(12, 16, 600, 0.02), labelSmall = serene(11, 16, 600, 0.02)
)

/**
 * Positional colors, not switched by dark mode.
 */
private val SereneFixed = SereneFixedColors(
    Color(0xFFBAEED9),
    Color(0xFF9ED1BD),
    Color(0xFFFFDEAD),
    Color(0xFFF4BD61)
)

/**
 * The default is the same SereneFixed, so reads outside SholatTheme still get these colors. As a
 * static local, changing the provided value would recompose the whole subtree.
 */
internal val LocalSereneFixedColors: ProvidableCompositionLocal<SereneFixedColors> = staticCompositionLocalOf { SereneFixed }

@Composable
fun SholatTheme(content: @Composable () -> Unit) {
    // Read during composition, so a change of system dark mode recomposes with the other scheme.
    val scheme = if (isSystemInDarkTheme()) SereneDark else SereneLight
    // extraSmall is not set and keeps the Material default. The provider is nested inside
    // MaterialTheme so content sees both.
    MaterialTheme(
        colorScheme = scheme,
        shapes = Shapes(small = RoundedCornerShape(12.dp), medium = RoundedCornerShape(16.dp), large = RoundedCornerShape(24.dp), extraLarge = RoundedCornerShape(28.dp)),
        typography = SereneTypography
    ) { CompositionLocalProvider(LocalSereneFixedColors provides SereneFixed) { content() } }
}
