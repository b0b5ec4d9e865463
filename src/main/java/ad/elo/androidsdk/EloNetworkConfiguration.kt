package ad.elo.androidsdk

/** Identifies the publisher and the ad placement that requests are made for. */
public data class EloNetworkConfiguration(
    public val publisherId: String,
    public val adUnitId: String,
)
