/*
 * Fixed reasons are data objects, so each is a single instance that prints its own name, while
 * Other carries a message and compares by it.
 */
package ad.elo.androidsdk

/** Why no ad was filled. Use [Other] for cases without a dedicated type. */
public sealed class NoFillReason {
    public data object NoBids : NoFillReason()
    public data object Timeout : NoFillReason()

    public data object SessionDisabled : NoFillReason()

    public data object NotConfigured : NoFillReason()

    public data object NetworkError : NoFillReason()
    public data class Other(public val message: String) : NoFillReason()
}
