/*
 * Decides when an ad placement drawn in Compose counts as rendered and as seen, and reports each
 * of these once. The modifier gathers three inputs into Compose state: the share of the placement
 * inside the host window, taken from each layout pass; whether the lifecycle is RESUMED, taken
 * from a lifecycle observer; and whether the host Android view is attached, focused, shown and not
 * transparent, taken from view tree listeners. The host listeners run only while the first two
 * inputs already qualify and no impression is recorded. Once all three hold, a coroutine waits one
 * dwell period, checks them again directly, and then sends the impression with the placement's
 * window geometry converted to dp.
 */
package ad.elo.androidsdk.internal.ui

import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.internal.AdViewabilitySnapshot
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * Share of the placement's unclipped area that must be visible. The comparisons use >=, so exactly
 * half qualifies.
 */
private const val VISIBILITY_THRESHOLD = 0.5f
/**
 * Lowest product of the view's alpha and its ancestors' alphas that still counts as visible.
 */
private const val MIN_VISIBLE_HOST_ALPHA = 0.01f
private const val DWELL_MS = 1_000L

/**
 * Tracks the render of the ad once per ad id and its impression when at least
 * [VISIBILITY_THRESHOLD] of the placement is visible in the host window, the host lifecycle is
 * RESUMED and the host view is visible, continuously for [DWELL_MS] ms.
 */
fun Modifier.adImpressionTracking(
    ad: EloAd,
    onViewabilityChanged: ((Boolean) -> Unit)? = null,
): Modifier = composed {
    val view = LocalView.current
    val density = LocalDensity.current.density

    // Keyed on the ad id, so a new ad starts at a fraction of zero with a fresh coordinates holder
    // instead of taking over the previous ad's geometry.
    var fraction by remember(ad.id) { mutableFloatStateOf(0f) }
    val coordinatesRef = remember(ad.id) { CoordinatesHolder() }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val resumed = lifecycle.rememberIsResumed()
    val geometricallyViewable = fraction >= VISIBILITY_THRESHOLD
    // Seeded from the registry, so an ad id that was already reported never starts host
    // observation or the dwell timer.
    var trackingCompleted by remember(ad.id) {
        mutableStateOf(AdTrackingRegistry.hasFired(ad.id))
    }
    // The host listeners run on every pre-draw, so they are registered only once geometry and
    // lifecycle already qualify. They are dropped again as soon as tracking completes.
    val observeHostVisibility = geometricallyViewable && resumed && !trackingCompleted
    val hostVisibility = view.rememberHostVisibility(
        adId = ad.id,
        enabled = observeHostVisibility,
        onTrackingComplete = { trackingCompleted = true },
    )
    // hostVisibility.visible is forced to false while observation is off, so this needs all three
    // inputs at once.
    val impressable = isImpressable(fraction, resumed, hostVisibility.visible)
    // Reading the callback through updated state lets a new lambda take effect without restarting
    // the effect below, which is keyed only on the ad id and viewability.
    val latestOnViewabilityChanged by rememberUpdatedState(onViewabilityChanged)
    val presentationViewable = isPresentationViewable(fraction, resumed)

    // Reports whether the ad is on screen (at or above the threshold) while the lifecycle is RESUMED.
    LaunchedEffect(ad.id, presentationViewable) {
        latestOnViewabilityChanged?.invoke(presentationViewable)
    }

    // Keyed only on the ad id, so recomposition never repeats the render report for the same ad.
    LaunchedEffect(ad.id) {
        Elo.trackRender(ad)
    }

    // Restarts whenever the qualification inputs change; the impression is tracked only if the ad
    // is still impressable after the dwell time.
    LaunchedEffect(ad.id, impressable, hostVisibility.epoch, trackingCompleted) {
        if (!impressable || trackingCompleted) return@LaunchedEffect
        // Another placement may have reported this ad id already, so the registry is checked both
        // before and after the delay.
        if (AdTrackingRegistry.hasFired(ad.id)) {
            trackingCompleted = true
            return@LaunchedEffect
        }
        delay(DWELL_MS)
        if (AdTrackingRegistry.hasFired(ad.id)) {
            trackingCompleted = true
            return@LaunchedEffect
        }
        // Lifecycle and host view are read live here, because the values captured at launch can be
        // a full second old. The fraction is read through its state delegate, so it is also
        // current.
        if (!isImpressable(fraction, lifecycle.isResumed(), view.isVisibleImpressionHost())) {
            return@LaunchedEffect
        }
        val coords = coordinatesRef.value
        // The snapshot is null if no coordinates were ever recorded or they are detached. The
        // impression is still sent, with no geometry.
        val viewability = coords?.viewabilitySnapshot(view, density, fraction)
        Elo.trackImpression(ad, viewability)
        // The flag is read back from the registry rather than set to true. If the id was not
        // recorded, a later change in the keys can start another attempt.
        trackingCompleted = AdTrackingRegistry.hasFired(ad.id)
    }

    // Each layout pass stores the coordinates and recomputes the fraction. The fraction change is
    // what drives the keys above.
    onGloballyPositioned { coords ->
        coordinatesRef.value = coords
        fraction = coords.visibleFractionIn(view)
    }
}

/**
 * Unlike isImpressable, this ignores the host view, so the callback can report true while the
 * window lacks focus or is nearly transparent.
 */
internal fun isPresentationViewable(visibleFraction: Float, resumed: Boolean): Boolean =
    visibleFraction >= VISIBILITY_THRESHOLD && resumed

/**
 * True when at least [VISIBILITY_THRESHOLD] of the ad is inside the host window, its lifecycle is
 * RESUMED and the host view is visible.
 */
internal fun isImpressable(visibleFraction: Float, resumed: Boolean, hostVisible: Boolean): Boolean =
    visibleFraction >= VISIBILITY_THRESHOLD && resumed && hostVisible

internal fun Lifecycle.isResumed(): Boolean = currentState.isAtLeast(Lifecycle.State.RESUMED)

@Composable
internal fun Lifecycle.rememberIsResumed(): Boolean {
    val lifecycle = this
    // Seeded from the current state, so a composition that starts while RESUMED reads true at
    // once. After that only ON_RESUME and ON_PAUSE change it, so a later ON_STOP keeps the false
    // that ON_PAUSE already set.
    var resumed by remember(lifecycle) { mutableStateOf(lifecycle.isResumed()) }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> resumed = true
                Lifecycle.Event.ON_PAUSE -> resumed = false
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    return resumed
}

@Composable
internal fun View.rememberHostVisibility(
    adId: String,
    enabled: Boolean,
    onTrackingComplete: () -> Unit,
): HostVisibility {
    val view = this
    // Remembered per view rather than per ad id, so the epoch carries over when the ad changes.
    var state by remember(view) { mutableStateOf(HostVisibility(view.isVisibleImpressionHost())) }
    val latestOnTrackingComplete by rememberUpdatedState(onTrackingComplete)
    DisposableEffect(view, adId, enabled) {
        // When disabled, no listeners are registered and the disposal does nothing.
        if (!enabled) return@DisposableEffect onDispose {}
        var observedTree: ViewTreeObserver? = null

        // Every listener ends up here. Once the registry shows the id, it signals completion
        // instead. That makes the caller set trackingCompleted, which turns enabled off and
        // disposes this effect and its listeners.
        fun refresh() {
            if (AdTrackingRegistry.hasFired(adId)) {
                latestOnTrackingComplete()
                return
            }
            state = state.updating(view.isVisibleImpressionHost())
        }
        val windowFocusListener = ViewTreeObserver.OnWindowFocusChangeListener { refresh() }
        val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { refresh() }
        // Returning true lets the pending draw go ahead.
        val preDrawListener = ViewTreeObserver.OnPreDrawListener {
            refresh()
            true
        }

        fun stopObservingTree() {
            // A ViewTreeObserver that is no longer alive throws IllegalStateException on removal,
            // so listeners are removed only from a live one.
            observedTree?.takeIf { it.isAlive }?.let { tree ->
                tree.removeOnWindowFocusChangeListener(windowFocusListener)
                tree.removeOnGlobalLayoutListener(globalLayoutListener)
                tree.removeOnPreDrawListener(preDrawListener)
            }
            observedTree = null
        }

        // The view tree observer can be replaced when the view is re-attached, so follow the current one.
        fun observeCurrentTree() {
            val tree = view.viewTreeObserver
            // Does nothing when already registered on the live current observer, so the attach
            // callback and the first call never register twice.
            if (observedTree === tree && tree.isAlive) return
            stopObservingTree()
            if (!tree.isAlive) return
            tree.addOnWindowFocusChangeListener(windowFocusListener)
            tree.addOnGlobalLayoutListener(globalLayoutListener)
            tree.addOnPreDrawListener(preDrawListener)
            observedTree = tree
        }
        val attachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(attachedView: View) {
                observeCurrentTree()
                refresh()
            }

            override fun onViewDetachedFromWindow(detachedView: View) {
                stopObservingTree()
                refresh()
            }
        }
        view.addOnAttachStateChangeListener(attachListener)
        observeCurrentTree()
        refresh()
        onDispose {
            view.removeOnAttachStateChangeListener(attachListener)
            stopObservingTree()
        }
    }
    // While disabled, the host is reported as not visible but the epoch is kept. This keeps the
    // effect keys in the caller consistent.
    return if (enabled) state else HostVisibility(visible = false, epoch = state.epoch)
}

internal fun View.isVisibleImpressionHost(): Boolean = isVisibleImpressionHost(
    attached = isAttachedToWindow,
    windowFocused = hasWindowFocus(),
    shown = isShown,
    effectiveAlpha = effectiveAlpha(),
)

/**
 * All four must hold. An effective alpha of 0.005 fails even when the view is attached, focused
 * and shown.
 */
internal fun isVisibleImpressionHost(
    attached: Boolean,
    windowFocused: Boolean,
    shown: Boolean,
    effectiveAlpha: Float,
): Boolean = attached && windowFocused && shown && effectiveAlpha >= MIN_VISIBLE_HOST_ALPHA

/**
 * Multiplies the view's alpha by each ancestor's alpha while the parent is a ViewGroup. For
 * example, 0.5 inside a parent at 0.5 gives 0.25.
 */
internal fun View.effectiveAlpha(): Float {
    var alpha = 1f
    var current: View? = this
    while (current != null) {
        alpha *= current.alpha
        current = current.parent as? ViewGroup
    }
    return alpha
}

private fun LayoutCoordinates.visibleFractionIn(view: View): Float {
    // A placement with no size counts as invisible, which also avoids dividing by a zero area.
    if (size.width <= 0 || size.height <= 0) return 0f
    val visibleRootBounds = android.graphics.Rect()
    // getGlobalVisibleRect returns false when no part of the host view is visible, which gives 0.
    if (!view.getGlobalVisibleRect(visibleRootBounds)) return 0f
    return visibleFractionInWindow(
        unclippedBounds = unclippedBoundsInWindow(),
        clippedBounds = boundsInWindow(),
        windowBounds = visibleRootBounds,
    )
}

/**
 * Maps all four corners so that a rotated or mirrored placement still gets an axis-aligned box
 * around its full, unclipped extent. This box is the denominator of the fraction.
 */
private fun LayoutCoordinates.unclippedBoundsInWindow(): Rect {
    val topLeft = localToWindow(Offset.Zero)
    val topRight = localToWindow(Offset(size.width.toFloat(), 0f))
    val bottomLeft = localToWindow(Offset(0f, size.height.toFloat()))
    val bottomRight = localToWindow(Offset(size.width.toFloat(), size.height.toFloat()))
    return Rect(
        left = minOf(minOf(topLeft.x, topRight.x), minOf(bottomLeft.x, bottomRight.x)),
        top = minOf(minOf(topLeft.y, topRight.y), minOf(bottomLeft.y, bottomRight.y)),
        right = maxOf(maxOf(topLeft.x, topRight.x), maxOf(bottomLeft.x, bottomRight.x)),
        bottom = maxOf(maxOf(topLeft.y, topRight.y), maxOf(bottomLeft.y, bottomRight.y)),
    )
}

/**
 * The numerator is the clipped bounds intersected with the host's visible rect; the denominator is
 * the unclipped area. For example, unclipped 100x200 gives 20000; clipped 100x150 from top 0
 * against a window starting at top 50 leaves 100x100, which is 0.5.
 */
internal fun visibleFractionInWindow(unclippedBounds: Rect, clippedBounds: Rect, windowBounds: android.graphics.Rect): Float {
    val totalArea = unclippedBounds.width * unclippedBounds.height
    if (totalArea <= 0f || clippedBounds.width <= 0f || clippedBounds.height <= 0f) return 0f
    val left = maxOf(clippedBounds.left, windowBounds.left.toFloat())
    val top = maxOf(clippedBounds.top, windowBounds.top.toFloat())
    val right = minOf(clippedBounds.right, windowBounds.right.toFloat())
    val bottom = minOf(clippedBounds.bottom, windowBounds.bottom.toFloat())
    val visibleWidth = (right - left).coerceAtLeast(0f)
    val visibleHeight = (bottom - top).coerceAtLeast(0f)
    // The result is clamped to the range 0 to 1.
    return (visibleWidth * visibleHeight / totalArea).coerceIn(0f, 1f)
}

private fun LayoutCoordinates.viewabilitySnapshot(
    view: View,
    density: Float,
    visibleFraction: Float,
): AdViewabilitySnapshot? {
    // Detached coordinates give no snapshot.
    if (!isAttached) return null
    val root = view.rootView
    return viewabilitySnapshot(
        unclippedBounds = unclippedBoundsInWindow(),
        windowWidthPx = root.width,
        windowHeightPx = root.height,
        density = density,
        visibleFraction = visibleFraction,
    )
}

/**
 * Converts pixels to dp by dividing by density. For example, a left of 263 px at density 2.63 is
 * about 100 dp. A density of zero or less leaves the values in pixels. The window size comes from
 * the root view.
 */
internal fun viewabilitySnapshot(
    unclippedBounds: Rect,
    windowWidthPx: Int,
    windowHeightPx: Int,
    density: Float,
    visibleFraction: Float,
): AdViewabilitySnapshot {
    val scale = if (density > 0f) 1f / density else 1f
    return AdViewabilitySnapshot(
        x = unclippedBounds.left * scale,
        y = unclippedBounds.top * scale,
        width = unclippedBounds.width * scale,
        height = unclippedBounds.height * scale,
        windowWidth = windowWidthPx * scale,
        windowHeight = windowHeightPx * scale,
        visibleFraction = visibleFraction.coerceIn(0f, 1f),
    )
}
