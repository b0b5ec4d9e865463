/*
 * Implements AdTracker with calls that do nothing and return at once.
 */
package ad.elo.androidsdk.mediation.tracking

internal object NoopAdTracker : AdTracker {
    override suspend fun trackRender() = Unit
    override suspend fun trackImpression() = Unit
    override suspend fun trackClick() = Unit
}
