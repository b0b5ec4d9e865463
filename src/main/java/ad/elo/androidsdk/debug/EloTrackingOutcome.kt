/*
 * Sealed tracking result: delivered, failed with an EloTrackingFailureCategory, or Unobservable,
 * which carries no detail.
 */
package ad.elo.androidsdk.debug

public sealed interface EloTrackingOutcome {
    public data object Delivered : EloTrackingOutcome

    public data class Failed(val category: EloTrackingFailureCategory) : EloTrackingOutcome

    public data object Unobservable : EloTrackingOutcome
}
