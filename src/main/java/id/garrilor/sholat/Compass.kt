/*
 * Starting a compass streams nullable headings with accuracy and returns an optional function.
 */
package id.garrilor.sholat

import android.content.Context

interface Compass {
    fun start(context: Context, onReading: (heading: Double?, accuracy: Int) -> Unit): (() -> Unit)?
}
