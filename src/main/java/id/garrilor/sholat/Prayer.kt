package id.garrilor.sholat

/**
 * The five daily prayers in the order of the day. Ordinals double as alarm ids 0 to 4, so the
 * order must not change.
 */
enum class Prayer(val displayName: String) {
    SUBUH("Subuh"),
    ZUHUR("Dzuhur"),
    ASAR("Ashar"),
    MAGHRIB("Maghrib"),
    ISYA("Isya");

    val title: String get() = displayName
}
