/*
 * Wraps the qibla heading drawing as a reusable DrawScope callback; the values are captured at
 * construction and each invoke passes them, together with the scope, to drawQiblaHeading.
 */
package id.garrilor.sholat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

class QiblaHeadingDrawer(val trueHeading: Double?, val bearing: Double, val color: Color, val measurer: TextMeasurer, val style: TextStyle, val symbolStyle: TextStyle) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        drawQiblaHeading(trueHeading, bearing, color, measurer, style, symbolStyle, drawScope)
    }
}
