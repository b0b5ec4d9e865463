/*
 * Tests Elo.loadAd against the StubbedElo server. It covers what the request body and the state
 * header carry, how failures map to NoFillReason values, and how configure, disable, consent,
 * location sharing, the debug observer and shutdown change a load. Most tests read back the JSON
 * bodies the server recorded for its ad path. load() blocks on a one-turn user conversation by
 * default.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.debug.EloAdLoadOutcome
import ad.elo.androidsdk.debug.EloDebugEvent
import ad.elo.androidsdk.internal.AdDimensions
import ad.elo.androidsdk.internal.AdFormat
import ad.elo.androidsdk.internal.EloAdsTuning
import ad.elo.androidsdk.internal.EloState
import ad.elo.androidsdk.internal.device.DeviceInfo
import ad.elo.stubs.AdServerStub
import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoadAdTest {
    @get:Rule val rule = StubbedElo()

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun load(messages: List<ChatMessage> = userSays("bikes")) = runBlocking { Elo.loadAd(messages) }

    private fun noFill(reason: NoFillReason, result: AdResult) = assertEquals(AdResult.NoFill(reason), result)

    @Test
    fun laterConfigureReplacesEarlierAndBlankPublisherStillConfigures() {
        // A second server shows that the later configure sends loads there and none to the rule's
        // server.
        AdServerStub().start().use { other ->
            Elo.configure(app, EloConfiguration(EloNetworkConfiguration(" ", "unit-2"), baseUrl = other.baseUrl))
            assertTrue(load() is AdResult.Loaded)
            assertTrue(rule.server.adRequests().isEmpty())
            val body = other.adRequests().single()
            assertEquals("unit-2", body.getString("ad_unit_id"))
            // A blank publisher id is sent as given rather than stopping the configuration.
            assertEquals(" ", body.getString("publisher_id"))
        }
    }

    @Test
    fun loadAdReturnsServedAdAndSendsConversationContextAndSignals() {
        // Makes MAX_MESSAGES_CONTEXT + 2 user messages. Only the newest MAX_MESSAGES_CONTEXT are
        // sent, so m1 and m2 are dropped and m3 comes first. The expected last message, m32, shows
        // the limit is 30.
        val messages = (1..EloAdsTuning.MAX_MESSAGES_CONTEXT + 2).map { ChatMessage(MessageRole.USER, "m$it") }
        val result = runBlocking {
            Elo.loadAd(messages, listOf(ContextObject("quiz", "likes hiking")), maxHeight = 64.dp, maxWidth = 320.7.dp)
        } as AdResult.Loaded
        // The served title echoes the last message sent.
        assertEquals("Ad for: m32", result.ad.title)
        assertEquals(AdFormat.Strip, result.ad.format)
        assertEquals(1.5, result.eCpm, 0.0)

        val body = rule.server.adRequests().single()
        val sent = body.getJSONArray("messages")
        assertEquals(EloAdsTuning.MAX_MESSAGES_CONTEXT, sent.length())
        assertEquals("user", sent.getJSONObject(0).getString("role"))
        assertEquals("m3", sent.getJSONObject(0).getString("content"))
        assertEquals("m32", sent.getJSONObject(sent.length() - 1).getString("content"))
        val context = body.getJSONArray("context").getJSONObject(0)
        assertEquals("quiz" to "likes hiking", context.getString("type") to context.getString("description"))
        val dims = body.getJSONObject("dimensions")
        assertEquals(64 to 320, dims.getInt("max_height") to dims.getInt("max_width"))
        val consent = body.getJSONObject("consent")
        assertEquals(false to false, consent.getBoolean("coppa") to consent.getBoolean("tfua"))
        assertEquals("android", body.getJSONObject("device").getString("os"))
        assertEquals(Elo.sdkVersion, body.getJSONObject("device").getString("sdk_version"))
        val visitor = body.getString("visitor_id")
        assertTrue(visitor, visitor.startsWith("anon_"))

        // The same identifiers also travel in a header on the ad request as base64url-encoded
        // JSON, which is decoded here and checked against the body.
        val header = rule.server.received.single { it.path == "sdk/ad" }.header!!
        val state = JSONObject(String(Base64.getUrlDecoder().decode(header)))
        assertEquals(visitor, state.getString("visitor_id"))
        assertEquals(body.getString("session_id"), state.getString("session_id"))
        assertEquals("pub-1" to "unit-1", state.getString("publisher_id") to state.getString("ad_unit_id"))
    }

    @Test
    fun loadFailuresMapToNoFillReasons() {
        // An assistant-only conversation gets NoBids. A 500 answer gives NetworkError, an answer
        // later than the request timeout gives Timeout, and a closed server gives NetworkError
        // again.
        noFill(NoFillReason.NoBids, load(listOf(ChatMessage(MessageRole.ASSISTANT, "hello"))))
        rule.server.failWith = 500
        noFill(NoFillReason.NetworkError, load())
        rule.server.failWith = null
        rule.server.answerDelayMs = EloAdsTuning.REQUEST_TIMEOUT_MS + 1_000
        noFill(NoFillReason.Timeout, load())
        rule.server.close()
        noFill(NoFillReason.NetworkError, load())
        // A fresh EloState was never configured, so it answers NotConfigured without going through
        // the Elo singleton.
        noFill(NoFillReason.NotConfigured, runBlocking { EloState().loadAd(userSays("bikes"), emptyList(), AdDimensions()) })
    }

    @Test
    fun disableStopsLoadingWithoutRequestAndEnableResumes() {
        Elo.disable()
        assertTrue(Elo.isDisabled)
        noFill(NoFillReason.SessionDisabled, load())
        // The disabled load ends before any request is sent.
        assertTrue(rule.server.adRequests().isEmpty())
        Elo.enable()
        assertFalse(Elo.isDisabled)
        assertTrue(load() is AdResult.Loaded)
    }

    @Test
    fun consentAndRoundedLocationReachRequestOnlyWhileSharedAndNotCoppa() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        val provider = LocationManager.NETWORK_PROVIDER
        lm.setProviderEnabled(provider, true)
        // A recent last-known fix with more decimals than the configured precision of 3.
        lm.setLastKnownLocation(provider, Location(provider).apply {
            latitude = 38.716789
            longitude = -9.1335
            time = System.currentTimeMillis()
        })
        fun configure(coppa: Boolean) = Elo.configure(app, EloConfiguration(
            EloNetworkConfiguration("pub-1", "unit-1"), coppa = coppa, tfua = true,
            baseUrl = rule.server.baseUrl, geoLocationPrecision = 3,
        ))

        // Three loads, in this order: location shared without COPPA, then sharing turned off, then
        // COPPA on. The destructuring below relies on this order.
        configure(coppa = false)
        load()
        Elo.setShareGeoLocation(false)
        load()
        configure(coppa = true)
        load()

        val (shared, unshared, coppa) = rule.server.adRequests()
        fun JSONObject.consent() = getJSONObject("consent").let { it.getBoolean("coppa") to it.getBoolean("tfua") }
        fun JSONObject.geo() = getJSONObject("device").let { listOf(it.opt("lat"), it.opt("lon")) }
        assertEquals(false to true, shared.consent())
        // Precision 3 rounds 38.716789 to 38.717 and -9.1335 to -9.134.
        assertEquals(listOf(38.717, -9.134), shared.geo())
        assertEquals(listOf(null, null), unshared.geo())
        assertEquals(true to true, coppa.consent())
        assertEquals(listOf(null, null), coppa.geo())
    }

    @Test
    fun debugObserverGetsOneLoadsEventsAndPayloadsOnlyWhenCaptured() {
        val events = CopyOnWriteArrayList<EloDebugEvent>()
        Elo.setDebugObserver({ events += it })
        // Without payload capture, one load yields three events sharing one operation id: the
        // start, the server request id (which equals the ad id), and the finish with its eCpm.
        val ad = (load() as AdResult.Loaded).ad
        val op = events.first().operationId
        assertEquals(
            listOf(
                EloDebugEvent.LoadStarted(op),
                EloDebugEvent.ServerRequestId(op, ad.id),
                EloDebugEvent.LoadFinished(op, EloAdLoadOutcome.Loaded(1.5)),
            ),
            events,
        )

        events.clear()
        // Replacing the observer with capturePayloads on adds request and response payload events
        // between the others.
        Elo.setDebugObserver({ events += it }, capturePayloads = true)
        load(userSays("my secret plans"))
        assertEquals(
            listOf(
                EloDebugEvent.LoadStarted::class, EloDebugEvent.RequestPayload::class, EloDebugEvent.ServerRequestId::class,
                EloDebugEvent.ResponsePayload::class, EloDebugEvent.LoadFinished::class,
            ),
            events.map { it::class },
        )
        assertEquals(setOf(events.first().operationId), events.map { it.operationId }.toSet())
        // Each load gets a new operation id.
        assertNotEquals(op, events.first().operationId)
        val request = events.filterIsInstance<EloDebugEvent.RequestPayload>().single().json
        // The captured request leaves out the message text and keeps only a message count.
        assertFalse(request, request.contains("secret"))
        assertEquals(1, JSONObject(request).getInt("message_count"))
    }

    @Test
    fun shutdownDropsPreloadedAd() {
        Elo.preloadAd(userSays("bikes"))
        // shutdown drops the preloaded ad before it is taken, and sdkVersion still equals
        // DeviceInfo.SDK_VERSION.
        Elo.shutdown()
        assertNull(Elo.takePreloadedAd())
        assertEquals(DeviceInfo.SDK_VERSION, Elo.sdkVersion)
    }
}
