/*
 * Keeps one identity record per process behind a single lock, with an optional persistent backend
 * that mirrors every change. The setThisProcess flag decides the direction of sync when storage is
 * swapped: once anything was set in memory, the memory copy wins and is written out; otherwise the
 * backend's record is read in. Writes are best effort, so persistence errors are logged and the
 * in-memory value stays in place.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloUserData
import android.content.Context

/**
 * In-process cache in front of the configured [IdentityStorage]. The store is
 * loaded once, on first use, and from then on every read and move happens in
 * memory. Storage is optional — without a call to
 * [attach] the identity simply lives for the process.
 */
internal object IdentityStore {
  /**
   * Guards storage, cached and setThisProcess; every public method touches them only while holding
   * it.
   */
  private val lock = Any()
  private var storage: IdentityStorage? = null
  private var cached: IdentityRecord? = null
  private var setThisProcess: Boolean = false

  /** Installs the Keystore-backed record store. */
  fun attach(context: Context) {
    attach(KeystoreIdentityStorage(context))
  }

  /**
   * Installs a specific record store. If the identity was already set in this process,
   * it is written to the new store; otherwise the record is loaded from it.
   */
  fun attach(replacement: IdentityStorage) {
    synchronized(lock) {
      storage = replacement
      val inMemory = cached
      // Example: update ran before attach, so the in-memory record is pushed to the new store, and
      // an empty record clears the store instead of being saved.
      if (setThisProcess && inMemory != null) {
        try {
          if (inMemory.isEmpty()) replacement.clear() else replacement.save(inMemory)
        } catch (t: Throwable) {
          EloLogger.warn("Elo could not persist identity: ${t.message}")
        }
      } else {
        // A load that throws or returns null falls back to an empty IdentityRecord, so cached is
        // set after either branch.
        cached =
          try {
            replacement.load()
          } catch (e: Throwable) {
            null
          } ?: IdentityRecord()
      }
    }
  }

  /** The current in-memory identity snapshot — no storage access. */
  fun current(): IdentityRecord = synchronized(lock) { loadedLocked() }

  /**
   * Applies [mutate] to the cached record, persists the result, and returns nothing —
   * callers re-read [current] if they need the new value.
   */
  fun update(mutate: (IdentityRecord) -> IdentityRecord) {
    synchronized(lock) {
      // mutate runs under the lock, so concurrent updates apply one after another and none is
      // lost.
      val updated = mutate(loadedLocked())
      cached = updated
      // Marks the in-memory value as authoritative for any later attach.
      setThisProcess = true
      storage?.let { s ->
        try {
          if (updated.isEmpty()) s.clear() else s.save(updated)
        } catch (t: Throwable) {
          EloLogger.warn("Elo could not persist identity: ${t.message}")
        }
      }
    }
  }

  /**
   * Sets the user identifier and the audience data in one atomic update. When [userIdentifier] does not resolve,
   * the stored identifier is preserved; audience fields in [userData] are applied via [UserData].
   */
  fun setIdentity(
    userIdentifier: String?,
    userData: EloUserData?,
  ) {
    // Resolved before taking the lock; a null result leaves the stored identifier untouched.
    val resolved = VisitorId.resolveUserIdentifier(userIdentifier)
    update { current ->
      val withIdentifier = if (resolved != null) current.copy(userIdentifier = resolved.value) else current
      UserData.apply(userData, withIdentifier)
    }
  }

  private fun loadedLocked(): IdentityRecord {
    // Returns the cached record when present; storage is consulted only while nothing is cached.
    cached?.let { return it }
    val loaded = storage?.load() ?: IdentityRecord()
    cached = loaded
    return loaded
  }

  /** Clears the cache and detaches storage. Test use only. */
  fun resetForTesting() {
    // Clearing setThisProcess means the next attach loads from its store again rather than writing
    // memory out.
    synchronized(lock) {
      storage = null
      cached = null
      setThisProcess = false
    }
  }
}
