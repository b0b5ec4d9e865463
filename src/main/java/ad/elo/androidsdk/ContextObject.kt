package ad.elo.androidsdk

/** Session context sent with an ad request, such as an experiment event or a quiz response. */
public data class ContextObject(
    public val type: String,
    public val description: String,
)
