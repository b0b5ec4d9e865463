/*
 * Runs the example app under Robolectric against the ad server stand-in: shows the ad, lets the
 * impression dwell pass, taps the ad once, then prints the screen's texts and every request the
 * stand-in received. Not a test: it asserts nothing.
 */
package ad.elo.example

import ad.elo.stubs.AdServerStub
import ad.elo.stubs.FakeAndroidKeyStore
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.InstrumentationConfiguration

fun main() {
    FakeAndroidKeyStore.install()
    val server = AdServerStub().start()
    ExampleHandoff.server = server
    val result = try {
        JUnitCore.runClasses(ExampleRun::class.java)
    } finally {
        server.close()
    }
    println("Screen:")
    ExampleHandoff.screen.forEach { println("  $it") }
    println("Ad server received:")
    server.received.forEach { r ->
        val route = r.path.substringBefore('?')
        val extra = runCatching {
            when (route) {
                "sdk/ad" -> " (${JSONObject(r.body).getJSONArray("messages").length()} messages)"
                "sdk/events" -> " (type ${JSONObject(r.body).opt("type")})"
                else -> ""
            }
        }.getOrDefault(" (unreadable body)")
        println("  ${r.method} /${r.path}$extra")
    }
    result.failures.forEach { println("Failure: ${it.testHeader}\n${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Hands the server in and the screen's texts out. Robolectric loads ExampleRun anew in its sandbox
 * class loader, so a static there is not the one main sets; ExampleRunner keeps this object and the
 * stand-ins out of the sandbox, so both sides share them.
 */
object ExampleHandoff {
    @Volatile var server: AdServerStub? = null
    @Volatile var screen: List<String> = emptyList()
}

class ExampleRunner(klass: Class<*>) : RobolectricTestRunner(klass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass(ExampleHandoff::class.java)
            .doNotAcquirePackage("ad.elo.stubs")
            .build()
}

/** The Robolectric part; named so that surefire never runs it. */
@RunWith(ExampleRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val server = checkNotNull(ExampleHandoff.server)
        val intent = Intent(ApplicationProvider.getApplicationContext(), ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_BASE_URL, server.baseUrl)
        // Robolectric gives the window no focus on its own; a foreground activity on a device has it.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().windowFocusChanged(true).get()

        // Until the ad is on screen, then past the 1 s impression dwell until the ping arrived.
        idleUntil(10_000, "the ad") { texts(activity).any { it.startsWith("Ad for:") } }
        val shownAt = System.currentTimeMillis()
        idleUntil(10_000, "the impression ping") {
            System.currentTimeMillis() - shownAt > 1_200 && server.paths().any { it.startsWith("impression/") }
        }

        // Tap the ad's title once.
        val root = composeRoot(activity)
        val title = nodes(activity).firstOrNull { textsOf(it).any { t -> t.startsWith("Ad for:") } }
            ?: error("no ad title on screen")
        val center = title.boundsInRoot.center
        fun eventCount() = server.paths().count { it.startsWith("sdk/events") }
        val eventsBefore = eventCount()
        val down = SystemClock.uptimeMillis()
        tap(root.view, MotionEvent.ACTION_DOWN, down, down, center.x, center.y)
        idle()
        tap(root.view, MotionEvent.ACTION_UP, down, down + 50, center.x, center.y)
        idleUntil(5_000, "the tap event") { eventCount() > eventsBefore }
        idleFor(300) // let any further events of the tap arrive

        ExampleHandoff.screen = texts(activity)
    }

    private fun tap(view: View, action: Int, down: Long, time: Long, x: Float, y: Float) {
        val event = MotionEvent.obtain(down, time, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(10)
    }

    private fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) idle()
    }

    /** Idles the main looper in small steps until done holds or timeoutMs has passed. */
    private fun idleUntil(timeoutMs: Long, what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() >= end) return println("(gave up waiting for $what after $timeoutMs ms)")
            idle()
        }
    }

    private fun composeRoot(activity: Activity): ViewRootForTest {
        fun find(view: View): ViewRootForTest? = when {
            view is ViewRootForTest -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return checkNotNull(find(activity.window.decorView)) { "no Compose root" }
    }

    private fun nodes(activity: Activity): List<SemanticsNode> =
        composeRoot(activity).semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)

    private fun textsOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun texts(activity: Activity): List<String> = nodes(activity).flatMap(::textsOf)
}
