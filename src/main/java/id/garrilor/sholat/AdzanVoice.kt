/*
 * Holds one adzan recording's attribution, its expected byte size and SHA-256, and an optional
 * download URL.
 */
package id.garrilor.sholat

data class AdzanVoice(
    val id: String, val title: String, val credit: String, val duration: String,
    val bytes: Long, val sha256: String, val source: String,
    val license: String, val licenseUrl: String, val download: String?
)
