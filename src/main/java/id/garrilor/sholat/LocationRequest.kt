/*
 * Carries a request's generation numbers; cancel sets a volatile flag visible across threads.
 */
package id.garrilor.sholat

internal class LocationRequest(
    internal val generation: Long,
    internal val revision: Long = 0,
    internal val background: Boolean = false,
) {
    @Volatile
    internal var cancelled = false

    fun cancel() {
        cancelled = true
    }
}
