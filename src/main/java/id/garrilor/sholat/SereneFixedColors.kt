/*
 * Holds four fixed colours, primary and tertiary, each with a dim variant.
 */
package id.garrilor.sholat

import androidx.compose.ui.graphics.Color

internal data class SereneFixedColors(
    val primaryFixed: Color,
    val primaryFixedDim: Color,
    val tertiaryFixed: Color,
    val tertiaryFixedDim: Color,
)
