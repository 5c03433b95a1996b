/*
 * Two reading sides, BEFORE and AFTER, each paired with a fixed title string.
 */
package id.garrilor.sholat

enum class ReadingSide(val title: String) {
    BEFORE("Sebelum"),
    AFTER("Sesudah")
}
