/*
 * Checks under Robolectric how VisitorId trims, clears or rejects the user identifier, and how
 * IdentityStore moves its record between memory and an IdentityStorage. attach loads from storage
 * unless this process already set the identity; if it did, the in-memory record is written to the
 * new storage. update saves on a best-effort basis, and a failed save leaves the new value in
 * memory. MemoryStorage stands in for the storage. The @Before reset clears IdentityStore so that
 * no test inherits another's state.
 */
package ad.elo.androidsdk.internal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityRulesTest {
    /**
     * error() throws IllegalStateException, so failLoad and failSave make load and save throw.
     * clears counts calls, so a test can tell a clear from a save.
     */
    private class MemoryStorage(
        var record: IdentityRecord? = null,
        val failLoad: Boolean = false,
        val failSave: Boolean = false,
    ) : IdentityStorage {
        var clears = 0
        override fun load(): IdentityRecord? = if (failLoad) error("load") else record
        override fun save(record: IdentityRecord) {
            if (failSave) error("save")
            this.record = record
        }
        override fun clear() {
            clears++
            record = null
        }
    }

    @Before
    fun reset() = IdentityStore.resetForTesting()

    @Test
    fun userIdentifierIsTrimmedClearedOrRejectedByCodePoints() {
        assertEquals(VisitorId.ResolvedUserIdentifier(null), VisitorId.resolveUserIdentifier(null))
        assertEquals(VisitorId.ResolvedUserIdentifier(null), VisitorId.resolveUserIdentifier(" \t "))
        // This is 512 chars but 256 code points, and it passes. That shows the limit counts code
        // points, and that 257 ASCII letters fail.
        val max = "\uD83D\uDE00".repeat(256)
        assertEquals(VisitorId.ResolvedUserIdentifier(max), VisitorId.resolveUserIdentifier(" $max "))
        assertNull(VisitorId.resolveUserIdentifier("a".repeat(257)))

        // A rejected value keeps the stored one; a blank one clears it.
        VisitorId.setUserIdentifier("u1")
        VisitorId.setUserIdentifier("a".repeat(257))
        assertEquals("u1", VisitorId.currentUserIdentifier())
        VisitorId.setUserIdentifier(" ")
        assertNull(VisitorId.currentUserIdentifier())
    }

    @Test
    fun attachLoadsUnlessThisProcessAlreadySetTheIdentity() {
        val stored = IdentityRecord(userIdentifier = "stored", age = 40)
        IdentityStore.attach(MemoryStorage(stored))
        assertEquals(stored, IdentityStore.current())

        // A set before attach wins and is written to the new store.
        IdentityStore.resetForTesting()
        // This update comes before any attach, so it changes only memory and marks the identity as
        // set by this process.
        IdentityStore.update { it.copy(userIdentifier = "memory") }
        val second = MemoryStorage(stored)
        IdentityStore.attach(second)
        // The whole in-memory record replaces the stored one, so the stored age 40 is not merged
        // in.
        assertEquals(IdentityRecord(userIdentifier = "memory"), second.record)
        assertEquals("memory", IdentityStore.current().userIdentifier)

        // An empty in-memory record clears the new store instead of saving.
        IdentityStore.update { IdentityRecord() }
        val third = MemoryStorage(stored)
        IdentityStore.attach(third)
        assertEquals(1, third.clears)
        assertNull(third.record)

        // A failing load gives an empty record.
        IdentityStore.resetForTesting()
        IdentityStore.attach(MemoryStorage(stored, failLoad = true))
        assertEquals(IdentityRecord(), IdentityStore.current())
    }

    @Test
    fun updatePersistsBestEffortAndKeepsMemoryOnFailure() {
        val storage = MemoryStorage()
        IdentityStore.attach(storage)
        IdentityStore.update { it.copy(age = 30) }
        assertEquals(IdentityRecord(age = 30), storage.record)
        // With age back to null the record is empty, so update clears storage instead of saving.
        IdentityStore.update { it.copy(age = null) }
        assertEquals(1, storage.clears)

        // Save throws here, but update must neither throw nor lose the new email in memory.
        IdentityStore.attach(MemoryStorage(failSave = true))
        IdentityStore.update { it.copy(email = "a@b.c") }
        assertEquals("a@b.c", IdentityStore.current().email)
    }
}
