/*
 * Checks that releasing an EloAd runs its onRelease hook one time when eight threads and a later
 * caller all call releaseResources. It also checks that a caller arriving while the hook runs
 * returns rather than waiting: the hook starts that extra caller itself and records whether it was
 * still alive after two seconds.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.mediation.tracking.NoopAdTracker
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class EloAdRulesTest {
    @Test
    fun releaseRunsTheHookOnceAndOutsideTheLock() {
        val runs = AtomicInteger()
        var otherCallerBlocked = true
        lateinit var ad: EloAd
        ad = EloAd(
            id = "a", creativeId = "c", title = "t", description = null, imageUrl = null,
            clickUrl = "https://x", tracker = NoopAdTracker,
            onRelease = {
                runs.incrementAndGet()
                // A second caller while the hook runs must return at once, not wait for the hook.
                val other = thread { ad.releaseResources() }
                other.join(2_000)
                otherCallerBlocked = other.isAlive
            },
        )
        val start = CountDownLatch(1)
        // The latch holds all eight threads until countDown, so their calls to releaseResources
        // race each other.
        val callers = List(8) { thread { start.await(); ad.releaseResources() } }
        start.countDown()
        callers.forEach { it.join(5_000) }
        ad.releaseResources()
        assertEquals(1, runs.get())
        assertFalse(otherCallerBlocked)
    }
}
