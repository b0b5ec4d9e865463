package ad.elo.androidsdk

/** Audience data about the current user; every field is optional. */
public data class EloUserData(
    public val age: Int? = null,
    public val gender: String? = null,
    public val email: String? = null,
    public val phone: String? = null,
)
