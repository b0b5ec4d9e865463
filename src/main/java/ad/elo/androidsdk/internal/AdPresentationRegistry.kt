/*
 * Holds each opportunity's last delivered presentation values for the process lifetime. Every read
 * and write locks the object's monitor, so concurrent callers see one consistent map. A read also
 * refreshes recency, which decides eviction.
 */
package ad.elo.androidsdk.internal

/**
 * Session-lasting map `opportunityId -> last-delivered AdPresentationValues`.
 * Process-lifetime; lost only across a cold start.
 */
internal object AdPresentationRegistry {

    // LRU ceiling — bounds process-lifetime growth.
    const val CAPACITY = 64

    // LinkedHashMap (accessOrder = true) reorders on `get`, so `removeEldestEntry`
    // evicts the least-recently-accessed opportunity once over capacity.
    private val states = object : LinkedHashMap<String, AdPresentationValues>(
        16,
        0.75f,
        true,
    ) {
        // Checked after each insert: once a 65th distinct id arrives, the least recently read or
        // written entry is dropped.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, AdPresentationValues>): Boolean =
            size > CAPACITY
    }

    /**
     * A miss returns a fresh default (Card, no CTA facts) without storing it, so unknown ids use
     * no capacity.
     */
    fun get(opportunityId: String): AdPresentationValues =
        synchronized(this) { states[opportunityId] ?: AdPresentationValues() }

    fun set(opportunityId: String, values: AdPresentationValues) {
        synchronized(this) { states[opportunityId] = values }
    }

    internal fun size(): Int = synchronized(this) { states.size }

    internal fun resetForTesting() = synchronized(this) { states.clear() }
}
