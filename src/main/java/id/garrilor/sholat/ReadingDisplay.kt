/*
 * Toggles for the three text parts, all on by default, plus fontScale 1.
 */
package id.garrilor.sholat

data class ReadingDisplay(
    val arabic: Boolean = true,
    val latin: Boolean = true,
    val translation: Boolean = true,
    val fontScale: Float = 1f
)
