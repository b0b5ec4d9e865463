/*
 * Implements AdTracker by handing a fixed URL to an injected pinger on render and impression,
 * while clicks send nothing and events go to a separate poster.
 */
package ad.elo.androidsdk.mediation.tracking

import ad.elo.androidsdk.internal.SdkEventRequest

/**
 * How requests are sent is left to the caller; eventPoster defaults to a lambda that does nothing,
 * so postEvent has no effect unless one is given.
 */
internal class UrlPingTracker(
    private val renderUrl: String,
    private val impressionUrl: String,
    private val pinger: suspend (String) -> Unit,
    private val eventPoster: suspend (SdkEventRequest) -> Unit = {},
) : AdTracker {
    override suspend fun trackRender() {
        pinger(renderUrl)
    }

    override suspend fun trackImpression() {
        pinger(impressionUrl)
    }

    // Clicks are never reported by this tracker.
    override suspend fun trackClick() = Unit

    /** Hands the given event to [eventPoster]. */
    suspend fun postEvent(body: SdkEventRequest) {
        eventPoster(body)
    }
}
