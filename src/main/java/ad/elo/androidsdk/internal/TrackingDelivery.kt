/*
 * Wraps one suspend tracking call so that the tracking entry named by token and event is completed
 * with an outcome whether the call returns, throws or is cancelled.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.debug.EloTrackingEvent
import ad.elo.androidsdk.debug.EloTrackingFailureCategory
import ad.elo.androidsdk.debug.EloTrackingOutcome
import java.util.concurrent.CancellationException

/**
 * Runs one tracking delivery and reports its result — success, or the classified failure — to [state].
 * [CancellationException] records a `Cancelled` failure and is rethrown so structured concurrency over the delivery coroutine is preserved;
 * any other failure is recorded via [EloState.trackingFailureCategory]. On success the event is completed as delivered and then
 * [onDelivered] runs.
 */
internal class TrackingDelivery(
  private val state: EloState,
  private val token: Long,
  private val event: EloTrackingEvent,
  private val onDelivered: () -> Unit,
  private val block: suspend () -> Unit,
) {
  suspend fun deliver() {
    try {
      block()
      // Recorded only after block returns normally, so a throwing block never reports Delivered
      // and onDelivered is skipped.
      state.completeTracking(token, event, EloTrackingOutcome.Delivered)
      onDelivered()
    } catch (ce: CancellationException) {
      state.completeTracking(
        token,
        event,
        EloTrackingOutcome.Failed(EloTrackingFailureCategory.Cancelled),
      )
      // Rethrowing lets the enclosing coroutine see the cancellation instead of carrying on as if
      // delivery had finished.
      throw ce
    } catch (t: Throwable) {
      // Any other throwable is recorded and swallowed, so deliver returns normally to its caller.
      state.completeTracking(token, event, EloTrackingOutcome.Failed(state.trackingFailureCategory(t)))
    }
  }
}
