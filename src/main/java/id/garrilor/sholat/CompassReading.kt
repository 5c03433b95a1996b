/*
 * Immutable snapshot of compass availability, an optional heading and its accuracy.
 */
package id.garrilor.sholat

internal data class CompassReading(val available: Boolean, val heading: Double?, val accuracy: Int)
