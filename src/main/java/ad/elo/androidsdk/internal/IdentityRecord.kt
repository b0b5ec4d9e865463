package ad.elo.androidsdk.internal

/** The stored identity: the caller-set user identifier and the audience fields. */
public data class IdentityRecord(
    val userIdentifier: String? = null,
    val age: Int? = null,
    val gender: String? = null,
    val email: String? = null,
    val phone: String? = null,
) {
    /** True when no field is set, so there is nothing to store. */
    fun isEmpty(): Boolean =
        userIdentifier == null && age == null && gender == null && email == null && phone == null
}
