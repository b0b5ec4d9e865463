package ad.elo.androidsdk

/** Told of each ad impression once it has been delivered to the ad server. */
public fun interface EloAdListener {
    public fun onAdImpression(ad: EloAd)
}
