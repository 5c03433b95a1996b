/*
 * Holds one resolve request; the transport posts bodyJson unchanged with operationId as
 * idempotency key.
 */
package id.garrilor.sholat

data class WorshipResolution(
    val operationId: String,
    val documentKey: String,
    val bodyJson: String,
)
