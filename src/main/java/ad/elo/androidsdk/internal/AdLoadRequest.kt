package ad.elo.androidsdk.internal

import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject

/**
 * Internal load-call inputs for a single ad request. Internal to the SDK.
 */
internal data class AdLoadRequest(
    val messages: List<ChatMessage>,
    val contextObjects: List<ContextObject>,
    // Defaulted to "unconstrained" on both axes.
    val dimensions: AdDimensions = AdDimensions(),
    val consent: ConsentSignals,
    val timeoutMs: Long,
)
