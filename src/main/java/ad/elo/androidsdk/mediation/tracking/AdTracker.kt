package ad.elo.androidsdk.mediation.tracking

/** Reports an ad's render, impression and click to whoever served it. */
public interface AdTracker {
    public suspend fun trackRender()

    public suspend fun trackImpression()

    public suspend fun trackClick()
}
