/*
 * Exposes one process-wide facade that forwards every call to a single private EloState, so all
 * configuration, identity and listener settings are shared by every later load and tracking call.
 * Setup flows through the configure overloads: the short overload builds an EloConfiguration and
 * calls the full one, which sets the log level, validates, warns about any issues, and then hands
 * the configuration and issue count to state. Ad requests turn the optional Dp limits into
 * AdDimensions before delegating, and the tracking methods pass the ad straight through.
 * @JvmStatic lets Java call each member as a static method on Elo.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.debug.EloDebugEvent
import ad.elo.androidsdk.internal.AdDimensions
import ad.elo.androidsdk.internal.AdViewabilitySnapshot
import ad.elo.androidsdk.internal.ConfigurationValidator
import ad.elo.androidsdk.internal.EloLogger
import ad.elo.androidsdk.internal.EloState
import ad.elo.androidsdk.internal.device.DeviceInfo
import ad.elo.androidsdk.internal.ui.AdTap

import android.content.Context

import androidx.compose.ui.unit.Dp

import kotlinx.coroutines.Deferred

/**
 * Main entry point for the Elo Android SDK.
 * Configure the SDK and load ads based on user prompts.
 * Implemented as a Kotlin singleton with @JvmStatic for Java interop.
 */
object Elo {
    /**
     * The only state the facade holds; every public and internal method below delegates to this
     * one instance.
     */
    private val state: EloState = EloState()

    @JvmStatic
    val sdkVersion: String
        get() = DeviceInfo.SDK_VERSION

    /**
     * Reports the flag that disable and enable write; how loading reacts to it is decided inside
     * state.
     */
    @JvmStatic
    val isDisabled: Boolean
        get() = state.isDisabled

/**
 * Configure the SDK with your publisher ID and ad unit ID, optionally
 * configuring geo-location sharing at the same time.
 *
 * Call this once, typically in your Activity or Application onCreate.
 *
 * @param context Android Context (Activity or Application)
 * @param publisherId Your unique publisher ID
 * @param adUnitId Ad unit ID for tracking specific ad placements (e.g., "main_screen", "settings_screen")
 * @param shareGeoLocation Whether to automatically report geo-location to Elo (default: true)
 * @param geoLocationPrecision Decimal places for lat/lng rounding (default: 2)
 */
    @JvmStatic
    @JvmOverloads
    fun configure(
        context: Context,
        publisherId: String,
        adUnitId: String,
        shareGeoLocation: Boolean = true,
        geoLocationPrecision: Int? = 2
    ) {
        // Only publisherId and adUnitId go into EloNetworkConfiguration; every other
        // EloConfiguration setting keeps its default apart from geo sharing and precision, and a
        // null precision is forwarded as null.
        configure(
            context,
            EloConfiguration(
                EloNetworkConfiguration(publisherId = publisherId, adUnitId = adUnitId),
                shareGeoLocation = shareGeoLocation,
                geoLocationPrecision = geoLocationPrecision,
            ),
        )
    }

/**
 * Configure the SDK with the full published configuration surface.
 *
 * Call this once, typically in your Activity or Application onCreate.
 * Validation issues in the configuration are logged as a warning.
 *
 * @param context Android Context (Activity or Application)
 * @param configuration Network and behavior settings for the SDK
 */
    @JvmStatic
    fun configure(
        context: Context,
        configuration: EloConfiguration
    ) {
        // The level is set before validation so the warning below is filtered by the newly
        // requested level, not the previous one.
        EloLogger.level = configuration.logLevel

        // Validation never blocks setup: issues only produce a warning, and state is configured
        // either way.
        val issues = ConfigurationValidator.validate(configuration)
        if (issues.isNotEmpty()) {
            // With issues "a" and "b" this yields "  - a\n  - b", one indented bullet per line
            // under the header.
            val lines = issues.joinToString("\n  - ", prefix = "  - ") { it.message }
            EloLogger.warn("Elo configuration validation found ${issues.size} issue(s):\n$lines")
        }

        // Only the number of issues reaches state, not their messages.
        state.configure(context, configuration, issues.size)
    }

    /**
     * Temporarily disable ad loading.
     */
    @JvmStatic
    fun disable() {
        // Only sets the shared flag; enable clears it again, and nothing else is reset.
        state.isDisabled = true
    }

    /**
     * Re-enable ad loading after being disabled.
     */
    @JvmStatic
    fun enable() {
        state.isDisabled = false
    }

    @JvmStatic
    fun setListener(listener: EloAdListener?) {
        // A null listener is forwarded unchanged.
        state.setListener(listener)
    }

/**
 * Enable or disable automatic geo-location sharing.
 *
 * @param enabled Whether to share geo-location data
 */
    @JvmStatic
    fun setShareGeoLocation(enabled: Boolean) {
        state.setShareGeoLocation(enabled)
    }

    @JvmStatic
    fun setUserIdentifier(identifier: String?) {
        state.setUserIdentifier(identifier)
    }

    @JvmStatic
    fun setUserData(userData: EloUserData?) {
        state.setUserData(userData)
    }

    @JvmStatic
    fun setUserIdentity(userIdentifier: String?, userData: EloUserData?) {
        state.setUserIdentity(userIdentifier, userData)
    }

    @JvmStatic
    @JvmOverloads
    fun setDebugObserver(observer: ((EloDebugEvent) -> Unit)?, capturePayloads: Boolean = false) {
        // capturePayloads is false when omitted, including for Java callers through the
        // @JvmOverloads overloads.
        state.setDebugObserver(observer, capturePayloads)
    }

/**
 * Request an ad based on user messages and session context.
 *
 * @param messages Conversation messages (user, assistant, system)
 * @param contextObjects Session context objects (e.g., experiment events, quiz responses)
 * @param maxHeight Maximum display height constraint for ad targeting
 * @param maxWidth Maximum display width constraint for ad targeting
 * @return AdResult indicating success, no fill, or error
 */
    @JvmStatic
    @JvmOverloads
    suspend fun loadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject> = emptyList(),
        maxHeight: Dp? = null,
        maxWidth: Dp? = null
    ): AdResult {
        // Suspends until state produces an AdResult; both Dp limits, null or not, are packed into
        // one AdDimensions by AdDimensions.of.
        return state.loadAd(
            messages = messages,
            contextObjects = contextObjects,
            adDimensions = AdDimensions.of(
                maxHeight = maxHeight,
                maxWidth = maxWidth
            )
        )
    }

/**
 * Request an ad without blocking, but retain the returned ad for later rendering.
 *
 * Use this when you want to fetch ad data early and only show it
 * once your UI is ready.
 *
 * @param messages Conversation messages that drive the ad request
 * @param contextObjects Optional session context payload
 * @param maxHeight Maximum display height constraint for ad targeting
 * @param maxWidth Maximum display width constraint for ad targeting
 */
    @JvmStatic
    @JvmOverloads
    fun preloadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject> = emptyList(),
        maxHeight: Dp? = null,
        maxWidth: Dp? = null
    ) {
        // Not a suspend function and returns nothing, so whatever is fetched stays inside state
        // instead of reaching the caller.
        state.preloadAd(
            messages = messages,
            contextObjects = contextObjects,
            adDimensions = AdDimensions.of(
                maxHeight = maxHeight,
                maxWidth = maxWidth
            )
        )
    }

    /** The ad that preloadAd fetches, taken once by the banner while it is fresh. */
    internal fun takePreloadedAd(): Deferred<AdResult>? = state.takePreloadedAd()

    /**
     * The render, impression, click and tap hooks are internal, so only code inside this module
     * can report them.
     */
    internal fun trackRender(ad: EloAd) {
        state.trackRender(ad)
    }

    /**
     * viewability defaults to null when the caller has no snapshot.
     */
    internal fun trackImpression(
        ad: EloAd,
        viewability: AdViewabilitySnapshot? = null,
    ) {
        state.trackImpression(ad, viewability)
    }

    internal fun trackClick(ad: EloAd) {
        state.trackClick(ad)
    }

    @JvmStatic
    fun trackBrowserOpened(ad: EloAd) {
        state.trackBrowserOpened(ad)
    }

    @JvmStatic
    fun trackBrowserClosed(ad: EloAd) {
        state.trackBrowserClosed(ad)
    }

    /**
     * The AdTap is passed through to state unchanged.
     */
    internal fun trackTap(ad: EloAd, tap: AdTap) {
        state.trackTap(ad, tap)
    }

/**
 * Release resources held by the SDK.
 * Call this when your host app is shutting down.
 */
    @JvmStatic
    fun shutdown() {
        // Delegates to state; the facade object itself stays reachable afterwards.
        state.shutdown()
    }
}
