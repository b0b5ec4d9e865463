/*
 * Binds one loader to one request, so the load can be started later through a single suspend call.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.AdResult

/**
 * Single fetch of an ad: awaiting [fetch] runs [EloAdLoader.load] for [request] once and suspends for its [AdResult].
 */
internal class LoadAdResult(
    private val loader: EloAdLoader,
    private val request: AdLoadRequest,
) {
    suspend fun fetch(): AdResult = loader.load(request)
}
