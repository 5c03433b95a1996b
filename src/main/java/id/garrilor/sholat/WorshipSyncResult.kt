/*
 * Result of a run: state, code, and next-attempt time on the same clock as now, 0 when unset.
 */
package id.garrilor.sholat

data class WorshipSyncResult(val state: String, val code: String = "", val nextAttemptAt: Long = 0)
