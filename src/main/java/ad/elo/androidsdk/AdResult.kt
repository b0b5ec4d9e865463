package ad.elo.androidsdk

/**
 * Result type for ad fetch operations.
 * Uses sealed classes for type-safe Java/Kotlin interop.
 */
sealed class AdResult {
    /**
     * Ad successfully loaded
     * @param ad The loaded ad
     * @param eCpm Effective cost per mille (cost per thousand impressions)
     */
    data class Loaded(
        val ad: EloAd,
        val eCpm: Double
    ) : AdResult()

    /**
     * No fill available for this content
     * @param reason Explanation of why no ad was returned
     */
    data class NoFill(val reason: NoFillReason) : AdResult()

    /**
     * Error occurred during ad fetch
     * @param error Error details
     */
    data class Error(val error: EloError) : AdResult()
}
