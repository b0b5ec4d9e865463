/*
 * Turns an ad load request into an AdResult. load runs requestAd within the request's timeout and
 * maps any failure other than cancellation through classifyFailure to a no-fill reason. requestAd
 * gathers visitor, user and device signals, builds the AdRequest body, and sends it with a state
 * header encoded from publisher, ad unit, session and visitor ids. It then wraps the returned
 * creative in an EloAd whose UrlPingTracker reuses that same header. Debug recorders fire only
 * when a DebugOperation is in the coroutine context, and payload capture also needs capturePayload
 * to return true; recorder failures are swallowed by runCatching.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.NoFillReason
import ad.elo.androidsdk.debug.DebugOperation
import ad.elo.androidsdk.internal.device.DeviceInfo
import ad.elo.androidsdk.mediation.tracking.UrlPingTracker

import android.content.Context

import com.squareup.moshi.Moshi

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Builds the ad request, sends it and turns the response into an [AdResult].
 */
internal class EloAdLoader(
    private val context: Context,
    private val client: EloClient,
    private val publisherId: String,
    private val adUnitId: String,
    private val sessionId: String,
    private val visitorIdProvider: suspend (Context) -> String = { VisitorId.get(it) },
    private val deviceSignalsProvider: suspend (Context, ConsentSignals) -> DeviceSignals =
        { ctx, consent -> DeviceInfo.deviceSignals(ctx, consent, null) },
    private val requestPayloadRecorder: (String, String) -> Unit = { _, _ -> },
    private val responsePayloadRecorder: (String, String) -> Unit = { _, _ -> },
    private val serverRequestIdRecorder: (String, String) -> Unit = { _, _ -> },
    private val capturePayload: () -> Boolean = { false },
) {
    // Providers receive the application context rather than the context passed in, so the loader
    // does not hand out a short-lived context.
    private val appContext = context.applicationContext

    /** Bounded by the request's timeout; running out of time yields a no-fill. */
    suspend fun load(request: AdLoadRequest): AdResult =
        try {
            // withTimeoutOrNull yields null only when time runs out, since requestAd always
            // returns a result, so the elvis branch means a timeout.
            withTimeoutOrNull(request.timeoutMs) { requestAd(request) }
                ?: AdResult.NoFill(NoFillReason.Timeout)
        } catch (t: Throwable) {
            // Rethrown so coroutine cancellation still propagates; kotlinx's CancellationException
            // is this same JVM type.
            if (t is CancellationException) throw t
            EloLogger.warn("Ad request failed: ${t.message}")
            // Every other failure becomes a no-fill, so load throws only on cancellation.
            AdResult.NoFill(classifyFailure(t))
        }

    private suspend fun requestAd(request: AdLoadRequest): AdResult {
        // The visitor id is fetched once and reused in the body, the request state header and the
        // tracker's headers.
        val visitorId = visitorIdProvider(appContext)
        val user = UserData.currentSignals()
        val device = deviceSignalsProvider(appContext, request.consent)

        val body =
            AdRequest(
                publisherId = publisherId,
                adUnitId = adUnitId,
                sessionId = sessionId,
                visitorId = visitorId,
                messages = request.messages.map {
                    // Roles go out as the lowercased enum name, so a role named USER is sent as
                    // "user".
                    ApiChatMessage(
                        role = it.role.name.lowercase(),
                        content = it.content,
                        messageId = MessageWireFields.messageId(it.id),
                        timestamp = MessageWireFields.timestamp(it.createdAt),
                    )
                },
                context =
                    request.contextObjects.takeIf { it.isNotEmpty() }?.map {
                        // An empty context list is sent as null, not as an empty array.
                        ApiContextObject(type = it.type, description = it.description)
                    },
                dimensions =
                    RequestDimensions(
                        maxHeight = request.dimensions.maxHeight,
                        maxWidth = request.dimensions.maxWidth,
                    ),
                consent = request.consent,
                device = device,
                user = user,
            )

        // capturePayload is asked again before the response capture, so the two captures can
        // differ if its answer changes.
        if (capturePayload()) {
            currentCoroutineContext()[DebugOperation]?.let { operation ->
                runCatching { requestPayloadRecorder(operation.operationId, redactedDebugPayload(body)) }
            }
        }

        // The returned response must carry a requestId, which is both recorded and stored on the
        // EloAd.
        val response = client.requestAd(body, StateHeader.encode(visitorId, sessionId, publisherId, adUnitId))
        // The server request id is recorded whenever a debug operation is present, even when
        // payload capture is off.
        currentCoroutineContext()[DebugOperation]?.let { operation ->
            runCatching { serverRequestIdRecorder(operation.operationId, response.requestId) }
        }
        if (capturePayload()) {
            currentCoroutineContext()[DebugOperation]?.let { operation ->
                runCatching { responsePayloadRecorder(operation.operationId, diagnosticsResponsePayload(response)) }
            }
        }

        // A response with no ad ends as a NoBids no-fill after the request id has already been
        // recorded.
        val creative =
            response.ad
                ?: return AdResult.NoFill(NoFillReason.NoBids)

        // The ping and telemetry lambdas capture the client and the four ids, so later tracking
        // calls carry the same state header as the ad request.
        val tracker =
            UrlPingTracker(
                renderUrl = creative.renderUrl,
                impressionUrl = creative.impressionUrl,
                pinger = { url -> client.pingUrl(url, StateHeader.encode(visitorId, sessionId, publisherId, adUnitId)) },
                eventPoster = { event -> client.postSdkEvent(event, StateHeader.encode(visitorId, sessionId, publisherId, adUnitId)) },
            )
        val ad =
            EloAd(
                id = response.requestId,
                creativeId = creative.id,
                title = creative.title,
                description = creative.description,
                imageUrl = creative.imageUrl,
                // Blank CTA text is treated as absent.
                ctaText = creative.ctaText?.trim()?.takeIf { it.isNotEmpty() },
                clickUrl = creative.clickUrl,
                tracker = tracker,
            )
        // Presentation is assigned after construction and depends on the creative's presentation
        // plus the request's max height.
        ad.presentation =
            AdPresentationValues.from(
                creative.presentation,
                request.dimensions.maxHeight,
            )
        // A non-finite or negative eCPM falls back to 0.
        val serverEcpm = response.ecpm?.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
        return AdResult.Loaded(ad, serverEcpm)
    }

    private companion object {
        /**
         * Shared by both diagnostics serialisers; each output is indented by two spaces.
         */
        val diagnosticsMoshi: Moshi = Moshi.Builder().build()

        /**
         * Message content and context descriptions are dropped, keeping only counts, roles,
         * message ids, timestamps and context types; ids, dimensions, consent, device and user
         * signals are copied as they are.
         */
        fun redactedDebugPayload(body: AdRequest): String =
            diagnosticsMoshi.adapter(DebugAdRequestPayload::class.java).indent("  ").toJson(
                DebugAdRequestPayload(
                    publisherId = body.publisherId,
                    adUnitId = body.adUnitId,
                    sessionId = body.sessionId,
                    visitorId = body.visitorId,
                    messageCount = body.messages?.size ?: 0,
                    messages = body.messages?.map { DebugMessage(it.role, it.messageId, it.timestamp) },
                    contextCount = body.context?.size ?: 0,
                    context = body.context?.map { DebugContextObject(it.type) },
                    dimensions = body.dimensions,
                    consent = body.consent,
                    device = body.device,
                    user = body.user,
                ),
            )

        /**
         * Unlike the request payload, the whole ad creative is included unreduced.
         */
        fun diagnosticsResponsePayload(response: AdResponse): String =
            diagnosticsMoshi.adapter(DebugAdResponsePayload::class.java).indent("  ").toJson(
                DebugAdResponsePayload(
                    requestId = response.requestId,
                    ecpm = response.ecpm,
                    ad = response.ad,
                ),
            )
    }

    // EloError network and server errors and any IOException map to NetworkError, EloError.Timeout
    // maps to Timeout, and any other throwable, such as an IllegalStateException, is reported as
    // NoBids.
    private fun classifyFailure(t: Throwable): NoFillReason =
        when (t) {
            is EloError.NetworkError,
            is EloError.ServerError,
            is IOException,
            -> NoFillReason.NetworkError
            is EloError.Timeout -> NoFillReason.Timeout
            else -> NoFillReason.NoBids
        }
}
