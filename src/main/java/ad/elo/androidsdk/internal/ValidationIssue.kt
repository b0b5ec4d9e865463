package ad.elo.androidsdk.internal

/** One problem found by [ConfigurationValidator]. */
public data class ValidationIssue(public val message: String)
