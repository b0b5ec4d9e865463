package ad.elo.androidsdk.internal

/** Where [IdentityStore] keeps the identity across process restarts. */
public interface IdentityStorage {
    /** The stored record, or null when there is none. */
    fun load(): IdentityRecord?

    fun save(record: IdentityRecord)

    fun clear()
}
