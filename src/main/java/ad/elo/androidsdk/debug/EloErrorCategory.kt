/*
 * Sealed set of error kinds used by EloAdLoadOutcome.Error: network, decoding or internal state.
 */
package ad.elo.androidsdk.debug

public sealed interface EloErrorCategory {
    public data object Network : EloErrorCategory

    public data object Decoding : EloErrorCategory

    public data object InternalState : EloErrorCategory
}
