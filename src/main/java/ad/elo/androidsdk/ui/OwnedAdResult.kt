/*
 * Loads the ad a Compose slot shows and owns it. A load starts whenever the messages, context
 * objects or dimensions change; it takes the ad Elo preloaded when that preload loaded one, else it
 * asks Elo for a new one for its own messages. The loaded ad is released when a later result replaces it or the slot
 * leaves the composition.
 */
package ad.elo.androidsdk.ui

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject
import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.internal.AdDimensions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.ensureActive

/** The latest result of a slot (null before the first one) and whether a load is running. */
internal data class OwnedAdResult(val result: AdResult?, val isLoading: Boolean)

/**
 * Loads an ad for the inputs and returns the current [OwnedAdResult]. Each finished load is passed
 * to the latest [onResult]. The previous result stays readable while a new load runs.
 */
@Composable
internal fun rememberOwnedAdResult(
    messages: List<ChatMessage>,
    contextObjects: List<ContextObject>,
    dimensions: AdDimensions,
    onResult: (AdResult) -> Unit,
): OwnedAdResult {
    // Starts as loading, so a placeholder can show from the first frame.
    var owned by remember { mutableStateOf(OwnedAdResult(result = null, isLoading = true)) }
    val latestOnResult by rememberUpdatedState(onResult)

    LaunchedEffect(messages, contextObjects, dimensions) {
        owned = owned.copy(isLoading = true)
        // A preloaded result is taken once and used only if it is a loaded ad; a failed or empty
        // preload is replaced by a fresh load. A cancellation of this effect is rethrown by
        // ensureActive.
        val preloaded = Elo.takePreloadedAd()?.let { deferred ->
            try {
                deferred.await()
            } catch (e: Exception) {
                ensureActive()
                null
            }
        } as? AdResult.Loaded
        val result = preloaded ?: Elo.loadAd(
            messages,
            contextObjects,
            dimensions.maxHeight?.dp,
            dimensions.maxWidth?.dp,
        )
        owned = OwnedAdResult(result, isLoading = false)
        latestOnResult(result)
    }

    // Keyed on the ad, so the old ad is released when a new one replaces it, and the current one
    // when the slot leaves the composition.
    val ad = (owned.result as? AdResult.Loaded)?.ad
    DisposableEffect(ad) {
        onDispose { ad?.releaseResources() }
    }
    return owned
}
