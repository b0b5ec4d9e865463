package ad.elo.androidsdk.debug

/**
 * What an ad load and the tracking of its ad report to the debug observer. Every event carries the
 * load's operation id, so the events of one load can be told from another's.
 */
public sealed interface EloDebugEvent {
    public val operationId: String

    public data class LoadStarted(override val operationId: String) : EloDebugEvent

    public data class LoadFinished(
        override val operationId: String,
        val outcome: EloAdLoadOutcome,
    ) : EloDebugEvent

    /** The id the ad server gave the request. */
    public data class ServerRequestId(override val operationId: String, val requestId: String) : EloDebugEvent

    /** The redacted request body; sent only when payloads are captured. */
    public data class RequestPayload(override val operationId: String, val json: String) : EloDebugEvent

    /** The response body; sent only when payloads are captured. */
    public data class ResponsePayload(override val operationId: String, val json: String) : EloDebugEvent

    /** How one tracking delivery ended; [event] names its kind, such as RENDER or IMPRESSION. */
    public data class Tracking(
        override val operationId: String,
        val event: String,
        val outcome: EloTrackingOutcome,
    ) : EloDebugEvent
}
