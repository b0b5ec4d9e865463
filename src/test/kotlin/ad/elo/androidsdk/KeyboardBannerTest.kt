/*
 * Drives EloKeyboardBannerAd through Compose UI tests under Robolectric, against the StubbedElo
 * server. The RuleChain makes StubbedElo the outer rule, so the server and SDK are set up before
 * the compose rule starts and are torn down after it. Most tests turn off the main clock's
 * auto-advance and step it by hand, because the load timeout and the impression dwell run on that
 * clock. Waits poll onResult callbacks, semantics nodes or the requests the server recorded.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.internal.ui.AdTap
import ad.elo.androidsdk.internal.ui.AdTapRegion
import ad.elo.androidsdk.internal.ui.AdTapReporter
import ad.elo.androidsdk.ui.EloKeyboardBannerAd
import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The keyboard banner as an app shows it: placeholder, ad, tracking, taps and the preloaded ad. */
@RunWith(RobolectricTestRunner::class)
class KeyboardBannerTest {
    private val elo = StubbedElo()
    // A standard dispatcher runs the banner's effects on the main thread, as the app's does.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule(ComponentActivity::class.java, StandardTestDispatcher())

    @get:Rule val rules: RuleChain = RuleChain.outerRule(elo).around(compose)

    /**
     * Shows the banner for a user turn and waits until its ad is drawn, with the test clock held
     * still meanwhile, since the load's timeout and the impression dwell run on it.
     */
    private fun showBanner(userText: String) = showBanner(mutableStateOf(userText))

    private fun showBanner(userText: State<String>) {
        compose.mainClock.autoAdvance = false
        val results = CopyOnWriteArrayList<AdResult>()
        compose.setContent { EloKeyboardBannerAd(messages = userSays(userText.value), onResult = { results += it }) }
        // advanceTimeBy(0) lets pending work run on the held clock without moving it, so the load
        // can finish and report through onResult while its timeout stays unexpired.
        compose.waitUntil(timeoutMillis = 5_000) { compose.mainClock.advanceTimeBy(0); results.isNotEmpty() }
        // A result can arrive before the frame that draws the ad, so frames are stepped until the
        // ad's title appears.
        awaitAdFor(userText.value)
    }

    private fun awaitAdFor(userText: String) =
        awaitFrames { compose.onAllNodesWithText("Ad for: $userText").fetchSemanticsNodes().isNotEmpty() }

    /** Steps the held test clock frame by frame until [condition] holds. */
    private fun awaitFrames(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 5_000) {
        // Moving one frame before each check lets recomposition and frame-timed effects progress
        // between checks.
        compose.mainClock.advanceTimeByFrame()
        condition()
    }

    @Test
    fun placeholderShowsWhileLoadingOnlyWhenWantedAndNothingAfterNoFill() {
        // The server answers after 1.5 s, which keeps the banners loading while their placeholders
        // are checked.
        elo.server.answerDelayMs = 1_500
        // Held still, or the load's timeout, which runs on the test clock, beats the slow answer.
        compose.mainClock.autoAdvance = false
        val results = CopyOnWriteArrayList<AdResult>()
        compose.setContent {
            Column {
                // This banner sets no label, so its placeholder is found by the default
                // description checked below.
                EloKeyboardBannerAd(messages = userSays("shown"), onResult = { results += it })
                EloKeyboardBannerAd(
                    messages = userSays("hidden"),
                    showLoadingPlaceholder = false,
                    loadingAccessibilityLabel = "hidden",
                    onResult = { results += it },
                )
                // This conversation has no user turn, so it is the one banner that ends in NoFill.
                EloKeyboardBannerAd(
                    messages = listOf(ChatMessage(MessageRole.ASSISTANT, "no user turn")),
                    loadingAccessibilityLabel = "no fill",
                    onResult = { results += it },
                )
            }
        }
        compose.onNodeWithContentDescription("Loading sponsored content").assertExists()
        compose.onNodeWithContentDescription("hidden").assertDoesNotExist()
        // This placeholder shows while its load runs, even though that load ends in no fill.
        compose.onNodeWithContentDescription("no fill").assertExists()
        compose.waitUntil(timeoutMillis = 5_000) { compose.mainClock.advanceTimeBy(0); results.size == 3 }
        // Exactly one NoFill, with reason NoBids, is expected; the other two results are not
        // NoFill.
        assertEquals(listOf(AdResult.NoFill(NoFillReason.NoBids)), results.filterIsInstance<AdResult.NoFill>())
        // Nothing stays on screen after a no fill, so the placeholder must disappear within a few
        // frames.
        awaitFrames { compose.onAllNodesWithContentDescription("no fill").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun loadedAdIsDrawnRenderPingedAndImpressionPingedAfterTheDwell() {
        showBanner("rent a bike")
        // The banner draws these labels besides the title.
        for (text in listOf("Matched to your conversation", "Open", "Ad")) compose.onNodeWithText(text).assertExists()
        // The test expects the dwell to end between 900 and 1,100 ms of clock time. At 900 ms the
        // render ping has gone out but no impression may arrive within 300 ms of real time; the
        // further 200 ms crosses the dwell.
        compose.mainClock.advanceTimeBy(900)
        assertTrue(elo.server.awaitPath("render/"))
        assertFalse(elo.server.awaitPath("impression/", timeoutMs = 300))
        compose.mainClock.advanceTimeBy(200)
        assertTrue(elo.server.awaitPath("impression/"))
    }

    @Test
    fun tapOnTheTitleIsReportedAndOpensTheClickUrl() {
        val taps = CopyOnWriteArrayList<AdTap>()
        // Swaps the tap reporter for a recorder; the finally block removes the override again.
        AdTapReporter.overrideForTesting { _, tap -> taps += tap }
        try {
            showBanner("rent a bike")
            compose.onNodeWithText("Ad for: rent a bike").performClick()
            compose.waitForIdle()
            // A tap on the title is reported as a HEADLINE tap that opened the click URL.
            assertEquals(listOf(AdTapRegion.HEADLINE to true), taps.map { it.region to it.opened })
            // Robolectric records started activities instead of launching them, so the VIEW intent
            // can be read back from the application shadow.
            val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(elo.server.baseUrl + "click/1", intent.dataString)
            // Opening the browser is also posted to the server as a browser_open event, which may
            // arrive after the intent.
            compose.waitUntil(5_000) { elo.server.events().any { it.getString("type") == "browser_open" } }
        } finally {
            AdTapReporter.overrideForTesting(null)
        }
    }

    @Test
    fun preloadedAdIsShownWithoutASecondRequestAndANoFillPreloadIsReplacedByALoad() {
        // The stand-in fills no ad without a user turn, so the banner loads for its own messages.
        Elo.preloadAd(listOf(ChatMessage(MessageRole.ASSISTANT, "Hi! How can I help?")))
        // Waiting for the preload's request makes the counts below include it.
        assertTrue(elo.server.awaitPath("sdk/ad"))
        val userText = mutableStateOf("Need a tent for two")
        // The assistant-only preload ends without a loaded ad, so the banner sends its own
        // request, the second one.
        showBanner(userText)
        assertEquals(2, elo.server.adRequests().size)

        // This preload has a user turn, so it loads an ad; it is the third request.
        Elo.preloadAd(userSays("rent a bike"))
        compose.waitUntil(timeoutMillis = 5_000) { elo.server.adRequests().size == 3 }
        // Changing the messages restarts the banner's load, which takes the preloaded ad instead
        // of requesting one. The banner then shows the preloaded ad's title, and the request count
        // stays at three.
        userText.value = "any later turn"
        awaitAdFor("rent a bike")
        assertEquals(3, elo.server.adRequests().size)
    }
}
