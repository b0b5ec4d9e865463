/*
 * Holds the single function that every reportable tap goes through. It forwards to Elo.trackTap
 * unless a test has installed a different function.
 */
package ad.elo.androidsdk.internal.ui

import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd

/**
 * Process-wide sink for reportable ad taps. Defaults to forwarding into
 * `Elo.trackTap`; tests can swap it via [overrideForTesting].
 */
internal object AdTapReporter {
    private val defaultReporter: (EloAd, AdTap) -> Unit = { ad, tap ->
        Elo.trackTap(ad, tap)
    }

    @Volatile
    var report: (EloAd, AdTap) -> Unit = defaultReporter
        private set

    fun overrideForTesting(reporter: ((EloAd, AdTap) -> Unit)?) {
        // Passing null restores the default forwarder.
        report = reporter ?: defaultReporter
    }
}
