/*
 * The state behind the Elo facade. configure attaches the identity store and builds the client and
 * the loader; loads run under a DebugOperation whose id every debug event of that load carries;
 * tracking claims each beacon once through AdTrackingRegistry and delivers it on the state's own
 * scope, which shutdown cancels.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloAdListener
import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.EloUserData
import ad.elo.androidsdk.NoFillReason
import ad.elo.androidsdk.debug.DebugOperation
import ad.elo.androidsdk.debug.EloAdLoadOutcome
import ad.elo.androidsdk.debug.EloDebugEvent
import ad.elo.androidsdk.debug.EloErrorCategory
import ad.elo.androidsdk.debug.EloTrackingEvent
import ad.elo.androidsdk.debug.EloTrackingFailureCategory
import ad.elo.androidsdk.debug.EloTrackingOutcome
import ad.elo.androidsdk.internal.device.DeviceGeoLocation
import ad.elo.androidsdk.internal.ui.AdTap
import ad.elo.androidsdk.internal.ui.AdTrackingRegistry
import ad.elo.androidsdk.mediation.tracking.UrlPingTracker
import android.content.Context
import android.os.SystemClock
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Configuration and debug fields are volatile references replaced whole, while the preload slot,
 * both maps and the token counter change only under lock, so loads and deliveries on the IO scope
 * can run beside calls from the caller's thread.
 */
internal class EloState {
    /** What configure set up; null until the first configure. */
    private class Configured(val loader: EloAdLoader, val consent: ConsentSignals)

    /** A preloaded load and when it started, on SystemClock.elapsedRealtime. */
    private class Preloaded(val result: Deferred<AdResult>, val startedAtMs: Long)

    /** Guards preloaded, adOperations, openTrackings and nextToken. */
    private val lock = Any()
    /**
     * SupervisorJob keeps one failed load or delivery from cancelling its siblings; shutdown
     * cancels only the children, so this scope stays usable for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * When set, loadAd answers NoFill(SessionDisabled) without contacting the server.
     */
    @Volatile
    var isDisabled: Boolean = false

    @Volatile
    private var configured: Configured? = null

    @Volatile
    private var listener: EloAdListener? = null

    /**
     * This default holds only until configure, which replaces it from the configuration, so a
     * setShareGeoLocation made before configure is overwritten.
     */
    @Volatile
    private var geo = DeviceGeoLocation(share = true, precision = 2)

    @Volatile
    private var observer: ((EloDebugEvent) -> Unit)? = null

    @Volatile
    private var capturePayloads = false

    /**
     * Holds at most one load; takePreloadedAd clears it and preloadAd replaces it.
     */
    private var preloaded: Preloaded? = null

    /** The operation id of the load that delivered each ad, by ad id. */
    private val adOperations = HashMap<String, String>()

    /** The operation id each open tracking delivery reports to, by token. */
    private val openTrackings = HashMap<Long, String>()
    /**
     * Counts up from 0 with every opened delivery, so each token is unique within this state.
     */
    private var nextToken = 0L

    /** Replaces any earlier setup; validation issues never block it. */
    fun configure(context: Context, configuration: EloConfiguration, @Suppress("UNUSED_PARAMETER") issueCount: Int) {
        IdentityStore.attach(context)
        geo = DeviceGeoLocation(configuration.shareGeoLocation, configuration.geoLocationPrecision)
        val collector = DeviceSignalsCollector()
        // Each configure builds a new client, loader and session id; the capturePayload lambda
        // reads both flags at each request, so payloads are captured only while an observer is set
        // and capture was asked for.
        val loader = EloAdLoader(
            context = context,
            client = EloClient(configuration.baseUrl),
            publisherId = configuration.elo.publisherId,
            adUnitId = configuration.elo.adUnitId,
            sessionId = UUID.randomUUID().toString(),
            // geo is read at each request, so setShareGeoLocation applies to the next load.
            deviceSignalsProvider = { ctx, consent -> collector.collect(ctx, consent, geo) },
            requestPayloadRecorder = { id, json -> emit(EloDebugEvent.RequestPayload(id, json)) },
            responsePayloadRecorder = { id, json -> emit(EloDebugEvent.ResponsePayload(id, json)) },
            serverRequestIdRecorder = { id, requestId -> emit(EloDebugEvent.ServerRequestId(id, requestId)) },
            capturePayload = { capturePayloads && observer != null },
        )
        // Published last in one volatile write, so a concurrent loadAd, which reads it once, sees
        // either the old setup or the new one whole.
        configured = Configured(loader, ConsentSignals(coppa = configuration.coppa, tfua = configuration.tfua))
    }

    fun setListener(listener: EloAdListener?) {
        this.listener = listener
    }

    fun setShareGeoLocation(enabled: Boolean) {
        // Keeps the current precision and changes only the share flag.
        geo = geo.copy(share = enabled)
    }

    fun setUserIdentifier(identifier: String?) {
        VisitorId.setUserIdentifier(identifier)
    }

    fun setUserData(userData: EloUserData?) {
        IdentityStore.update { UserData.apply(userData, it) }
    }

    fun setUserIdentity(userIdentifier: String?, userData: EloUserData?) {
        IdentityStore.setIdentity(userIdentifier, userData)
    }

    fun setDebugObserver(observer: ((EloDebugEvent) -> Unit)?, capturePayloads: Boolean) {
        this.observer = observer
        this.capturePayloads = capturePayloads
    }

    suspend fun loadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject>,
        adDimensions: AdDimensions,
    ): AdResult {
        // Order matters: an unconfigured state reports NotConfigured even when disabled, and
        // neither early return emits any debug event.
        val setup = configured ?: return AdResult.NoFill(NoFillReason.NotConfigured)
        if (isDisabled) return AdResult.NoFill(NoFillReason.SessionDisabled)
        val operation = DebugOperation(UUID.randomUUID().toString())
        emit(EloDebugEvent.LoadStarted(operation.operationId))
        val request = AdLoadRequest(
            messages = messages.takeLast(EloAdsTuning.MAX_MESSAGES_CONTEXT),
            contextObjects = contextObjects,
            dimensions = adDimensions,
            consent = setup.consent,
            timeoutMs = EloAdsTuning.REQUEST_TIMEOUT_MS,
        )
        // The fetch runs with the operation in its coroutine context.
        val result = withContext(operation) { LoadAdResult(setup.loader, request).fetch() }
        // Records which load produced the ad, so later tracking of it reports under that operation
        // id; a repeated ad id overwrites the earlier entry.
        if (result is AdResult.Loaded) synchronized(lock) { adOperations[result.ad.id] = operation.operationId }
        emit(EloDebugEvent.LoadFinished(operation.operationId, outcomeOf(result)))
        return result
    }

    /** Starts a load now and keeps it for the next banner, replacing any earlier one. */
    fun preloadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject>,
        adDimensions: AdDimensions,
    ) {
        // The load starts at once on the state's scope; an earlier preload is only dropped from
        // the slot here, not cancelled.
        val result = scope.async { loadAd(messages, contextObjects, adDimensions) }
        synchronized(lock) { preloaded = Preloaded(result, SystemClock.elapsedRealtime()) }
    }

    /** Hands the preloaded load over once, if it is younger than the preload TTL. */
    fun takePreloadedAd(): Deferred<AdResult>? = synchronized(lock) {
        val entry = preloaded ?: return null
        // Cleared before the age check, so a second call gets null whether or not the first one
        // was handed the load.
        preloaded = null
        // An age equal to the TTL already counts as stale: started at 5_000 ms with now at 5_000
        // plus the TTL, the difference is not below the TTL, so the load is cancelled and null
        // returned.
        if (SystemClock.elapsedRealtime() - entry.startedAtMs < EloAdsTuning.PRELOAD_CACHE_TTL_MS) {
            entry.result
        } else {
            entry.result.cancel()
            null
        }
    }

    fun trackRender(ad: EloAd) {
        // Only the first render of an ad id is delivered.
        if (AdTrackingRegistry.markRenderedIfFirst(ad.id)) deliver(ad, EloTrackingEvent.RENDER) { ad.tracker.trackRender() }
    }

    fun trackImpression(ad: EloAd, viewability: AdViewabilitySnapshot?) {
        if (!AdTrackingRegistry.markFiredIfFirst(ad.id)) return
        // The token is opened before the launch, so it is bound to the ad's operation id as known
        // at the time of this call.
        val token = openTracking(ad)
        scope.launch { ImpressionTracking(this@EloState, token, EloTrackingEvent.IMPRESSION, this@EloState, ad).deliver() }
        // The viewable event goes out only with a snapshot; without a recorded render time
        // msSinceRender is sent as 0.
        if (viewability != null) {
            val msSinceRender = AdTrackingRegistry.millisSinceRender(ad.id) ?: 0L
            postEvent(ad, EloTrackingEvent.VIEWABLE, SdkEventRequest.adViewable(ad, viewability, msSinceRender))
        }
    }

    fun trackClick(ad: EloAd) {
        // No once-only check here: each call delivers a click.
        deliver(ad, EloTrackingEvent.CLICK) { ad.tracker.trackClick() }
    }

    fun trackTap(ad: EloAd, tap: AdTap) {
        // The tap is dropped when the registry gives no index for this ad.
        val index = AdTrackingRegistry.nextTapIndex(ad.id) ?: return
        val data = AdTapData(
            region = tap.region.wireName,
            x = tap.x,
            y = tap.y,
            width = tap.width,
            height = tap.height,
            opened = tap.opened,
            msSinceImpression = AdTrackingRegistry.millisSinceImpression(ad.id) ?: 0L,
            tapIndex = index,
        )
        postEvent(ad, EloTrackingEvent.TAP, SdkEventRequest(SdkEventRequest.AD_TAP_TYPE, ad.id, ad.creativeId, data))
    }

    fun trackBrowserOpened(ad: EloAd) {
        if (AdTrackingRegistry.markBrowserOpened(ad.id)) {
            postEvent(ad, EloTrackingEvent.BROWSER_OPEN, SdkEventRequest.browserOpen(ad))
        }
    }

    fun trackBrowserClosed(ad: EloAd) {
        val dwellMs = AdTrackingRegistry.takeBrowserDwellMillis(ad.id) ?: return
        postEvent(ad, EloTrackingEvent.BROWSER_CLOSE, SdkEventRequest.browserClose(ad, dwellMs))
    }

    /** Reports how a delivery opened by [openTracking] ended to the debug observer. */
    fun completeTracking(token: Long, event: EloTrackingEvent, outcome: EloTrackingOutcome) {
        // remove makes completion report at most once per token; a token whose ad had no recorded
        // load was never mapped, so nothing is emitted for it.
        val operationId = synchronized(lock) { openTrackings.remove(token) } ?: return
        emit(EloDebugEvent.Tracking(operationId, event.name, outcome))
    }

    /**
     * Only an HTTP status failure gets its own category; timeouts, network errors and any other
     * throwable map to Network.
     */
    fun trackingFailureCategory(t: Throwable): EloTrackingFailureCategory = when (t) {
        is EloError.ServerError -> EloTrackingFailureCategory.HttpStatus(t.statusCode)
        else -> EloTrackingFailureCategory.Network
    }

    fun dispatchImpression(ad: EloAd) {
        // A null listener drops the impression notice.
        listener?.onAdImpression(ad)
    }

    /** Cancels every load and delivery the state runs and drops the preloaded ad. */
    fun shutdown() {
        // configured is kept, so loads still work after shutdown.
        scope.coroutineContext.cancelChildren()
        synchronized(lock) { preloaded = null }
    }

    /** Events go out through the ad's UrlPingTracker; other trackers take no events. */
    private fun postEvent(ad: EloAd, event: EloTrackingEvent, body: SdkEventRequest) {
        // Returns before opening a token, so a skipped event reports nothing to the observer.
        val tracker = ad.tracker as? UrlPingTracker ?: return
        deliver(ad, event) { tracker.postEvent(body) }
    }

    private fun deliver(ad: EloAd, event: EloTrackingEvent, block: suspend () -> Unit) {
        val token = openTracking(ad)
        scope.launch { TrackingDelivery(this@EloState, token, event, onDelivered = {}, block = block).deliver() }
    }

    private fun openTracking(ad: EloAd): Long = synchronized(lock) {
        // The counter advances even when the ad has no operation id, in which case the token maps
        // to nothing.
        val token = nextToken++
        adOperations[ad.id]?.let { openTrackings[token] = it }
        token
    }

    /**
     * Every Error result maps to the Network category, whatever its cause.
     */
    private fun outcomeOf(result: AdResult): EloAdLoadOutcome = when (result) {
        is AdResult.Loaded -> EloAdLoadOutcome.Loaded(result.eCpm)
        is AdResult.NoFill -> EloAdLoadOutcome.NoFill(result.reason)
        is AdResult.Error -> EloAdLoadOutcome.Error(EloErrorCategory.Network)
    }

    private fun emit(event: EloDebugEvent) {
        // The observer is read once, and anything it throws is swallowed, so a failing observer
        // cannot break a load or a delivery.
        observer?.let { runCatching { it(event) } }
    }
}
