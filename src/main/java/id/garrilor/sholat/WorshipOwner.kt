/*
 * Identifies whose data is synced: a guest, or an account given by issuer, subject and generation.
 */
package id.garrilor.sholat

sealed interface WorshipOwner {
    data object Guest : WorshipOwner

    data class Account(
        val issuer: String,
        val subject: String,
        val generation: String,
    ) : WorshipOwner {
        init { require(issuer.startsWith("https://") && subject.isNotBlank() && generation.isNotBlank()) }
    }
}
