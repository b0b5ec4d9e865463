/*
 * Shared limits for request timing, message context size and cache lifetime.
 */
package ad.elo.androidsdk.internal

/** Internal tuning constants. */
internal object EloAdsTuning {
  const val REQUEST_TIMEOUT_MS: Long = 3_000L
  const val MAX_MESSAGES_CONTEXT: Int = 30
  /**
   * 5 × 60 × 1000 = 300,000 ms.
   */
  const val PRELOAD_CACHE_TTL_MS: Long = 5L * 60L * 1000L
}
