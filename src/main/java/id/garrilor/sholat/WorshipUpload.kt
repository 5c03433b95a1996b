package id.garrilor.sholat

/**
 * Immutable record of four strings; equals, hashCode and copy compare or copy all four fields.
 */
data class WorshipUpload(
    val operationId: String,
    val documentKey: String,
    val baseRevision: String,
    val valueJson: String
)
