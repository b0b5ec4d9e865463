/*
 * Fires the ad's impression ping and records the result against the load's tracking entry, with
 * the same outcome handling as TrackingDelivery.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.debug.EloTrackingEvent
import ad.elo.androidsdk.debug.EloTrackingFailureCategory
import ad.elo.androidsdk.debug.EloTrackingOutcome
import java.util.concurrent.CancellationException

/**
 * Delivers the impression tracker of [ad]; on success the event is completed as delivered and the impression is dispatched.
 */
internal class ImpressionTracking(
    private val state: EloState,
    private val loadToken: Long,
    private val loadEvent: EloTrackingEvent,
    private val impressionState: EloState,
    private val ad: EloAd,
) {
    suspend fun deliver() {
        try {
            ad.tracker.trackImpression()
            // The outcome goes to state under loadToken and loadEvent, while the dispatch below
            // goes to impressionState, which may be a different instance.
            state.completeTracking(loadToken, loadEvent, EloTrackingOutcome.Delivered)
            // Reached only after trackImpression returns, so a failed ping never dispatches the
            // impression.
            impressionState.dispatchImpression(ad)
        } catch (ce: CancellationException) {
            state.completeTracking(
                loadToken,
                loadEvent,
                EloTrackingOutcome.Failed(EloTrackingFailureCategory.Cancelled),
            )
            // Rethrown so that the caller's coroutine is cancelled as well.
            throw ce
        } catch (t: Throwable) {
            // Other failures are classified by state and swallowed, so deliver returns normally.
            state.completeTracking(
                loadToken,
                loadEvent,
                EloTrackingOutcome.Failed(state.trackingFailureCategory(t)),
            )
        }
    }
}
