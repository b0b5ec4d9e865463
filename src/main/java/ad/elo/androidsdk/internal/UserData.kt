package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloUserData

/** Moves the audience fields between [EloUserData], the stored identity and the request. */
internal object UserData {
    /** The audience fields of the current identity, or null when none is set. */
    fun currentSignals(): UserSignals? {
        val record = IdentityStore.current()
        if (record.age == null && record.gender == null && record.email == null && record.phone == null) return null
        return UserSignals(age = record.age, gender = record.gender, email = record.email, phone = record.phone)
    }

    /** [record] with the audience fields of [userData]; null clears them. */
    fun apply(userData: EloUserData?, record: IdentityRecord): IdentityRecord =
        record.copy(
            age = userData?.age,
            gender = userData?.gender,
            email = userData?.email,
            phone = userData?.phone,
        )
}
