/*
 * Interface with a nullable bearer() string and a Boolean-returning refresh().
 */
package id.garrilor.sholat

interface WorshipAccess {
    fun bearer(): String?

    fun refresh(): Boolean
}
