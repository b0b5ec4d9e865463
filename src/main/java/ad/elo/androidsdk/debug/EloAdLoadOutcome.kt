/*
 * Sealed result of an ad load, so a when over it must cover the loaded (with eCPM), no-fill and
 * error cases.
 */
package ad.elo.androidsdk.debug

import ad.elo.androidsdk.NoFillReason

public sealed interface EloAdLoadOutcome {
    public data class Loaded(val eCpm: Double) : EloAdLoadOutcome

    public data class NoFill(val reason: NoFillReason) : EloAdLoadOutcome

    public data class Error(val category: EloErrorCategory) : EloAdLoadOutcome
}
