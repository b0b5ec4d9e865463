/*
 * Tests the tracking calls on a loaded ad: render, impression, tap, click, and browser open and
 * close, each sent to the StubbedElo server, plus the delivery outcomes the debug observer gets.
 * Each test loads an ad with a debug observer attached and fires tracking calls, some of them
 * twice. It then polls the server's recorded pings and events in real time against a five-second
 * deadline. awaitThenSettle adds a pause after the wait, so a duplicate send would be counted too.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.debug.EloDebugEvent
import ad.elo.androidsdk.debug.EloTrackingFailureCategory.HttpStatus
import ad.elo.androidsdk.debug.EloTrackingFailureCategory.Network
import ad.elo.androidsdk.debug.EloTrackingOutcome.Delivered
import ad.elo.androidsdk.debug.EloTrackingOutcome.Failed
import ad.elo.androidsdk.internal.AdViewabilitySnapshot
import ad.elo.androidsdk.internal.ui.AdTap
import ad.elo.androidsdk.internal.ui.AdTapRegion
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** Render, impression, tap, click and browser tracking of a loaded ad, as the banner reports them. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @get:Rule val elo = StubbedElo()
    private val debug = CopyOnWriteArrayList<EloDebugEvent>()

    private fun loadAd(): EloAd {
        // The observer is set before the load, so the load's events and their operation id are
        // captured.
        Elo.setDebugObserver({ debug.add(it) })
        return (runBlocking { Elo.loadAd(userSays("hiking boots")) } as AdResult.Loaded).ad
    }

    private fun awaitTrue(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            // Fails once five seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    /** Waits for what must arrive, then a little longer so a duplicate would arrive too. */
    private fun awaitThenSettle(condition: () -> Boolean) {
        awaitTrue(condition)
        Thread.sleep(300)
    }

    private fun pings(prefix: String) = elo.server.received.filter { it.path.startsWith(prefix) }

    private fun events(type: String) = elo.server.events().filter { it.getString("type") == type }

    private fun trackings() = debug.filterIsInstance<EloDebugEvent.Tracking>()

    @Test
    fun renderIsPingedOnceWithTheStateHeader() {
        val ad = loadAd()
        // Tracked twice, but single() below requires one ping.
        Elo.trackRender(ad)
        Elo.trackRender(ad)
        awaitThenSettle { pings("render/").isNotEmpty() }
        val header = pings("render/").single().header
        assertNotNull(header)
        // The render ping carries the same state header as the ad request.
        assertEquals(pings("sdk/ad").single().header, header)
    }

    @Test
    fun impressionIsPingedAndToldOnceWithOneViewableEvent() {
        val ad = loadAd()
        val told = CopyOnWriteArrayList<EloAd>()
        Elo.setListener { told.add(it) }
        Elo.trackRender(ad)
        // At least 50 ms pass between render and impression, so ms_since_render can be checked as
        // a lower bound.
        Thread.sleep(50)
        // Position, size, window size and visible fraction, in the order the expected ad_viewable
        // data lists them below.
        val snapshot = AdViewabilitySnapshot(8f, 600f, 320f, 64f, 360f, 780f, 0.75f)
        Elo.trackImpression(ad, snapshot)
        Elo.trackImpression(ad, snapshot)
        awaitThenSettle { told.isNotEmpty() && events("ad_viewable").isNotEmpty() }
        assertEquals(1, pings("impression/").size)
        assertEquals(listOf(ad), told)
        val data = events("ad_viewable").single().getJSONObject("event_data")
        // ms_since_render varies from run to run, so it is checked, removed, and the rest is
        // compared exactly.
        assertTrue((data.remove("ms_since_render") as Number).toLong() >= 50)
        val expected = """{"x":8,"y":600,"width":320,"height":64,"window_width":360,"window_height":780,"visible_fraction":0.75}"""
        assertEquals(JSONObject(expected).toString(), data.toString())
    }

    @Test
    fun tapsArePostedWithRegionGeometryAndRunningIndex() {
        val ad = loadAd()
        // Taps report the time since the impression, so an impression comes first.
        Elo.trackImpression(ad)
        Thread.sleep(50)
        Elo.trackTap(ad, AdTap(AdTapRegion.HEADLINE, 40f, 12f, 320f, 64f, opened = true))
        Elo.trackTap(ad, AdTap(AdTapRegion.CHROME, 1f, 2f, 320f, 64f, opened = false))
        awaitTrue { events("ad_tap").size == 2 }
        // Sorting by tap_index, which starts at 0 and rises with each tap, makes the comparison
        // independent of arrival order.
        val taps = events("ad_tap").sortedBy { it.getJSONObject("event_data").getInt("tap_index") }
        assertEquals(ad.id, taps[0].getString("ad_opportunity_id"))
        assertEquals(ad.creativeId, taps[0].getString("ad_id"))
        val data = taps.map { it.getJSONObject("event_data") }
        assertTrue(data.all { (it.remove("ms_since_impression") as Number).toLong() >= 50 })
        assertEquals(
            listOf(
                """{"region":"headline","x":40,"y":12,"width":320,"height":64,"opened":true,"tap_index":0}""",
                """{"region":"chrome","x":1,"y":2,"width":320,"height":64,"opened":false,"tap_index":1}""",
            ).map { JSONObject(it).toString() },
            data.map { it.toString() },
        )
    }

    @Test
    fun browserOpenIsPostedOnceAndItsCloseOnceWithTheDwell() {
        val ad = loadAd()
        Elo.trackBrowserOpened(ad)
        Elo.trackBrowserOpened(ad)
        // Robolectric's system clock moves 2.5 s between the open and the close, which the close
        // event reports exactly as dwell_ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2_500))
        Elo.trackBrowserClosed(ad)
        // The second close adds no event, as single() below requires.
        Elo.trackBrowserClosed(ad)
        awaitThenSettle { events("browser_open").isNotEmpty() && events("browser_close").isNotEmpty() }
        assertEquals(1, events("browser_open").size)
        assertEquals(2_500, events("browser_close").single().getJSONObject("event_data").getLong("dwell_ms"))
    }

    @Test
    fun deliveryOutcomesReachTheDebugObserverUnderTheLoadsOperation() {
        val ad = loadAd()
        val operationId = debug.first().operationId
        Elo.trackClick(ad)
        // Each call meets the server as it is at that moment: the click is delivered, the render
        // gets a 500, and the impression finds a closed server, which yields Network.
        elo.server.failWith = 500
        Elo.trackRender(ad)
        // Waiting for each outcome before changing the server ties each call to one server
        // behaviour.
        awaitTrue { trackings().size == 2 }
        elo.server.close()
        Elo.trackImpression(ad)
        awaitTrue { trackings().size == 3 }
        // Comparing as a set ignores the order in which outcomes arrive; all of them carry the
        // load's operation id.
        assertEquals(
            setOf(
                EloDebugEvent.Tracking(operationId, "CLICK", Delivered),
                EloDebugEvent.Tracking(operationId, "RENDER", Failed(HttpStatus(500))),
                EloDebugEvent.Tracking(operationId, "IMPRESSION", Failed(Network)),
            ),
            trackings().toSet(),
        )
    }
}
