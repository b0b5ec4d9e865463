/*
 * Why a tracking request failed; only HttpStatus carries data (the response code), while Network
 * and Cancelled carry none.
 */
package ad.elo.androidsdk.debug

public sealed interface EloTrackingFailureCategory {
    public data object Network : EloTrackingFailureCategory

    public data class HttpStatus(val code: Int) : EloTrackingFailureCategory

    public data object Cancelled : EloTrackingFailureCategory
}
