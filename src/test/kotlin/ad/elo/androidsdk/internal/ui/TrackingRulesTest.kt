/*
 * Checks AdTrackingRegistry, a shared record keyed by ad id that lets each kind of event be
 * claimed once per id and measures time from the first claim. The kinds are impression fired,
 * render and browser open. It also checks the view-visibility helpers that decide whether an
 * impression may count. Timestamps passed in are nanoseconds and results come out in milliseconds.
 * The @Before reset keeps claims from leaking between tests.
 */
package ad.elo.androidsdk.internal.ui

import android.view.View
import android.widget.FrameLayout
import androidx.compose.ui.geometry.Rect
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingRulesTest {
    @Before
    fun reset() = AdTrackingRegistry.reset()

    @Test
    fun eachClaimSucceedsOnceAndKeepsItsFirstTimestamp() {
        val r = AdTrackingRegistry
        assertTrue(r.markFiredIfFirst("a", 5_000_000_000))
        assertFalse(r.markFiredIfFirst("a", 6_000_000_000))
        // 5,250,700,000 minus 5,000,000,000 ns is 250.7 ms, cut to 250; the failed second claim
        // did not move the start.
        assertEquals(250L, r.millisSinceImpression("a", 5_250_700_000))
        // A time before the claim gives 0, not a negative span.
        assertEquals(0L, r.millisSinceImpression("a", 4_000_000_000))
        assertNull(r.millisSinceImpression("b"))
        // Claims are independent per kind and per id.
        assertTrue(r.markRenderedIfFirst("a", 1_000_000))
        assertFalse(r.markRenderedIfFirst("a", 9_000_000))
        // 3,000,000 minus 1,000,000 ns is 2 ms, measured from the render claim and not from the
        // fired one.
        assertEquals(2L, r.millisSinceRender("a", 3_000_000))
        assertTrue(r.markFiredIfFirst("b"))
        // reset drops every claim, so "a" can be claimed first again.
        r.reset()
        assertFalse(r.hasFired("a"))
        assertTrue(r.markFiredIfFirst("a"))
    }

    @Test
    fun tapIndicesStopAtFiftyPerOpportunity() {
        // Indices run 0..49 for each id, the 51st request gives null, and another id starts again
        // at 0.
        assertEquals((0..49).toList(), List(50) { AdTrackingRegistry.nextTapIndex("a") })
        assertNull(AdTrackingRegistry.nextTapIndex("a"))
        assertEquals(0, AdTrackingRegistry.nextTapIndex("b"))
    }

    @Test
    fun browserDwellIsClaimedOnceAndReadOnce() {
        val r = AdTrackingRegistry
        assertTrue(r.markBrowserOpened("a", 1_000_000_000))
        assertFalse(r.markBrowserOpened("a", 2_000_000_000))
        // 2.5 s minus the first open at 1 s is 1,500 ms. Taking the dwell also ends the open, so a
        // second take gives null and a new open can be claimed.
        assertEquals(1_500L, r.takeBrowserDwellMillis("a", 2_500_000_000))
        assertNull(r.takeBrowserDwellMillis("a", 3_000_000_000))
        assertTrue(r.markBrowserOpened("a", 3_000_000_000))
    }

    @Test
    fun visibleFractionIsClippedAreaInWindowOverUnclippedArea() {
        // The window covers y 50..1000, so the top 50 px of a view at y 0 fall outside it.
        val window = android.graphics.Rect(0, 50, 1000, 1000)
        val unclipped = Rect(0f, 0f, 100f, 200f)
        // The clipped rect 0..150 meets the window on 50..150, giving 100×100. Over the unclipped
        // 100×200 that makes 0.5.
        assertEquals(0.5f, visibleFractionInWindow(unclipped, Rect(0f, 0f, 100f, 150f), window), 1e-6f)
        // Clipped area in the window is 100×150 = 15,000 over an unclipped 100, which would be
        // 150, so the result is capped at 1.
        assertEquals(1f, visibleFractionInWindow(Rect(0f, 0f, 10f, 10f), Rect(0f, 0f, 100f, 200f), window), 0f)
        // Outside on both axes: two negative spans must not multiply into a positive area.
        assertEquals(0f, visibleFractionInWindow(unclipped, Rect(2000f, 1100f, 2100f, 1200f), window), 0f)
        // A zero-width unclipped rect gives 0 rather than a division by zero.
        assertEquals(0f, visibleFractionInWindow(Rect(0f, 0f, 0f, 200f), unclipped, window), 0f)
    }

    @Test
    fun impressionNeedsHalfVisibleResumedAndVisibleHost() {
        // Exactly half visible is enough, 0.49 is not, and a paused screen or hidden host blocks
        // it at any fraction.
        assertTrue(isImpressable(0.5f, resumed = true, hostVisible = true))
        assertFalse(isImpressable(0.49f, resumed = true, hostVisible = true))
        assertFalse(isImpressable(1f, resumed = false, hostVisible = true))
        assertFalse(isImpressable(1f, resumed = true, hostVisible = false))

        // The last argument passes at 0.01 and fails at 0.005, and any of the three flags set to
        // false fails.
        assertTrue(isVisibleImpressionHost(true, true, true, 0.01f))
        assertFalse(isVisibleImpressionHost(true, true, true, 0.005f))
        assertFalse(isVisibleImpressionHost(false, true, true, 1f))
        assertFalse(isVisibleImpressionHost(true, false, true, 1f))
        assertFalse(isVisibleImpressionHost(true, true, false, 1f))

        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val outer = FrameLayout(context).apply { alpha = 0.5f }
        val parent = FrameLayout(context).apply { alpha = 0.5f }
        val view = View(context).apply { alpha = 0.5f }
        outer.addView(parent)
        parent.addView(view)
        // Alpha multiplies up the tree: 0.5 × 0.5 × 0.5 = 0.125.
        assertEquals(0.125f, view.effectiveAlpha(), 1e-6f)
    }
}
