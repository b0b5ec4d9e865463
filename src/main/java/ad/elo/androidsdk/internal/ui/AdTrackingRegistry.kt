/*
 * One lock guards all per-opportunity state, so concurrent callers each see a claim succeed
 * exactly once. Impression and render times come from System.nanoTime, while browser dwell uses
 * SystemClock.elapsedRealtimeNanos. Any explicit nowNanos must therefore come from the same clock
 * as the matching mark call. Entries leave only through reset or, for browser dwell,
 * takeBrowserDwellMillis, so other state grows with each distinct opportunityId.
 */
package ad.elo.androidsdk.internal.ui

import android.os.SystemClock

/**
 * Process-wide, in-memory guard for tracking beacons plus the per-showing tap
 * counter and browser dwell tracker.
 *
 * - [markFiredIfFirst] / [markRenderedIfFirst] / [markBrowserOpened]: each is
 *   claimed at most once per `opportunityId` until [reset], and records a
 *   timestamp so callers can read the elapsed time since impression, render or
 *   browser open.
 * - [nextTapIndex]: a cap of [MAX_TAPS_PER_SHOWING] tap indices per
 *   `opportunityId`.
 *
 * [reset] clears all state.
 */
internal object AdTrackingRegistry {
    /** Upper bound on tap indices handed out for one `opportunityId`. */
    internal const val MAX_TAPS_PER_SHOWING = 50

    /**
     * All six collections share this one monitor, so a check and the write that follows it (add,
     * then timestamp) happen as one step.
     */
    private val lock = Any()

    private val fired = HashSet<String>()
    private val rendered = HashSet<String>()
    private val renderedAtNanos = HashMap<String, Long>()
    private val impressedAtNanos = HashMap<String, Long>()
    private val tapCounts = HashMap<String, Int>()
    private val browserOpenedAtNanos = HashMap<String, Long>()

    /** Atomically claim [opportunityId] for impression tracking. True only the first time. */
    fun markFiredIfFirst(opportunityId: String, nowNanos: Long = System.nanoTime()): Boolean = synchronized(lock) {
        val first = fired.add(opportunityId)
        // The timestamp is stored only on the first claim, so a repeated call cannot move the
        // impression origin later.
        if (first) impressedAtNanos[opportunityId] = nowNanos
        first
    }

    /**
     * Milliseconds since [opportunityId] was marked fired, or null if that
     * opportunity has not been marked here.
     */
    fun millisSinceImpression(opportunityId: String, nowNanos: Long = System.nanoTime()): Long? = synchronized(lock) {
        // For example, marked at 5,000,000,000 ns and read at 5,250,700,000 ns gives 250 ms,
        // because integer division drops the remainder. A now earlier than the start gives 0,
        // never a negative value.
        impressedAtNanos[opportunityId]?.let { startedAt ->
            ((nowNanos - startedAt) / 1_000_000L).coerceAtLeast(0L)
        }
    }

    /**
     * Take the next tap index for this opportunity. Null once
     * [MAX_TAPS_PER_SHOWING] indices have already been handed out.
     */
    fun nextTapIndex(opportunityId: String): Int? = synchronized(lock) {
        // Indices start at 0, so the first tap gets 0 and the fiftieth gets 49. The fifty-first
        // call returns null and leaves the stored count at 50.
        val index = tapCounts[opportunityId] ?: 0
        if (index >= MAX_TAPS_PER_SHOWING) {
            null
        } else {
            tapCounts[opportunityId] = index + 1
            index
        }
    }

    /** Atomically claim [opportunityId] for browser-open dwell. True only the first time. */
    fun markBrowserOpened(
        opportunityId: String,
        nowNanos: Long = SystemClock.elapsedRealtimeNanos(),
    ): Boolean = synchronized(lock) {
        // Map presence is the claim here, so once takeBrowserDwellMillis removes the entry, the
        // same opportunity can be claimed again.
        if (!browserOpenedAtNanos.containsKey(opportunityId)) {
            browserOpenedAtNanos[opportunityId] = nowNanos
            true
        } else {
            false
        }
    }

    /** Consume and return the browser-open dwell duration for [opportunityId]. */
    fun takeBrowserDwellMillis(
        opportunityId: String,
        nowNanos: Long = SystemClock.elapsedRealtimeNanos(),
    ): Long? = synchronized(lock) {
        // Removal makes the read one-shot: a second call returns null until markBrowserOpened
        // records a new start.
        browserOpenedAtNanos.remove(opportunityId)?.let { startedAt ->
            ((nowNanos - startedAt) / 1_000_000L).coerceAtLeast(0L)
        }
    }

    /**
     * Atomically claim [opportunityId] as having rendered. True only the first
     * time.
     */
    fun markRenderedIfFirst(opportunityId: String, nowNanos: Long = System.nanoTime()): Boolean = synchronized(lock) {
        val first = rendered.add(opportunityId)
        if (first) renderedAtNanos[opportunityId] = nowNanos
        first
    }

    /** Read the render origin without consuming it. */
    fun millisSinceRender(opportunityId: String, nowNanos: Long = System.nanoTime()): Long? = synchronized(lock) {
        renderedAtNanos[opportunityId]?.let { startedAt ->
            ((nowNanos - startedAt) / 1_000_000L).coerceAtLeast(0L)
        }
    }

    /** True if [opportunityId] has already been claimed for impression tracking. */
    fun hasFired(opportunityId: String): Boolean = synchronized(lock) { fired.contains(opportunityId) }

    /** Clears all tracked state. */
    fun reset() =
        synchronized(lock) {
            // Claim sets are cleared together with their timestamps and counts, so after this
            // every opportunity can be claimed and counted anew.
            fired.clear()
            rendered.clear()
            renderedAtNanos.clear()
            impressedAtNanos.clear()
            tapCounts.clear()
            browserOpenedAtNanos.clear()
        }
}
