/*
 * Status, raw body and Retry-After seconds of one call; 0 seconds means no server floor.
 */
package id.garrilor.sholat

data class WorshipSyncReply(val status: Int, val body: String, val retryAfterSeconds: Long = 0)
