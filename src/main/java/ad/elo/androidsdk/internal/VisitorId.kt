/*
 * Decides which visitor id is returned: a caller-set user identifier held in IdentityStore when
 * one exists, otherwise an anonymous id kept in SharedPreferences. get always makes sure the
 * anonymous id exists, doing that disk work on the IO dispatcher, and then prefers the user
 * identifier. setUserIdentifier checks its input through resolveUserIdentifier before it touches
 * the store.
 */
package ad.elo.androidsdk.internal

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object VisitorId {
  /**
   * Longest persisted user identifier, counted in Unicode code points.
   */
  internal const val MAX_USER_IDENTIFIER_LENGTH = 256

  suspend fun get(context: Context): String {
    val anonymousVisitorId = withContext(Dispatchers.IO) {
      getStoredOrCreate(context)
    }
    // The user identifier is re-read on every call and takes precedence over the anonymous id.
    return currentUserIdentifier() ?: anonymousVisitorId
  }

  /** Set or clear the stored user identifier; a rejected value leaves it unchanged. */
  fun setUserIdentifier(identifier: String?) {
    // A null resolution means the input was rejected, so the store keeps its old value, while a
    // wrapper holding null clears the identifier.
    val value = (resolveUserIdentifier(identifier) ?: return).value
    IdentityStore.update { identity -> identity.copy(userIdentifier = value) }
  }

  /**
   * The state a `setUserIdentifier` call leads to.
   *
   * A null [value] clears the identifier, while a rejected input is reported
   * as a null result instead of a wrapper.
   */
  @JvmInline
  internal value class ResolvedUserIdentifier(val value: String?)

  /** @return `null` when the value is over [MAX_USER_IDENTIFIER_LENGTH]. */
  internal fun resolveUserIdentifier(identifier: String?): ResolvedUserIdentifier? {
    val trimmed = identifier?.trim()
    /**
     * Null, empty or whitespace-only input clears the identifier instead of being rejected.
     */
    if (trimmed.isNullOrEmpty()) return ResolvedUserIdentifier(null)

    /**
     * Counts code points rather than UTF-16 units: 256 emoji outside the Basic Multilingual Plane
     * have a length of 512 but a count of 256, so they pass.
     */
    val length = trimmed.codePointCount(0, trimmed.length)
    if (length > MAX_USER_IDENTIFIER_LENGTH) {
      // Reject rather than truncate, and log only the length, not the value.
      EloLogger.warn(
        "Elo.setUserIdentifier ignored: identifier is $length characters, " +
          "the maximum is $MAX_USER_IDENTIFIER_LENGTH."
      )
      return null
    }
    return ResolvedUserIdentifier(trimmed)
  }

  fun currentUserIdentifier(): String? =
    IdentityStore.current().userIdentifier

  fun getStoredOrCreate(context: Context): String {
    val prefs = context.applicationContext.getSharedPreferences("growl_sdk_prefs", Context.MODE_PRIVATE)
    val existing = prefs.getString("visitor_id", null)
    // A stored value that is not anon_ followed by a parseable UUID is replaced with a fresh one.
    if (existing != null && isAnonymousVisitorId(existing)) {
      return existing
    }
    val id = "anon_${UUID.randomUUID()}"
    // apply writes asynchronously, so the id is returned before the write completes.
    prefs.edit().putString("visitor_id", id).apply()
    return id
  }

  private fun isAnonymousVisitorId(value: String): Boolean {
    if (!value.startsWith("anon_")) return false
    return runCatching { UUID.fromString(value.removePrefix("anon_")) }.isSuccess
  }
}
