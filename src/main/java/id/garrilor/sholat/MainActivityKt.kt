package id.garrilor.sholat

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Reads the theme surface color, so it works only during composition.
 */
private val Cream: Color
    @Composable get() = MaterialTheme.colorScheme.surface
