/*
 * Decodes a served presentation payload into typed facts, keeping absent CTA fields as null. It
 * then exposes defaulted accessors that rendering reads. Instances are immutable snapshots, so a
 * new delivery replaces the stored value rather than mutating it.
 */
package ad.elo.androidsdk.internal

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.floor

/**
 * Raw presentation decision as sent by the ad server — typed facts
 * only, no view-model derivation, no app-side measurement cache. This is the private,
 * wire-mirroring shape: the wire strings are decoded and the tap-inset number parsed,
 * and nullable CTA fields preserve the served-vs-absent distinction. Callers
 * read the normalized accessors for rendering. [AdPresentationRegistry] holds it,
 * keyed by `opportunityId`.
 */
internal data class AdPresentationValues(
    val format: AdFormat = AdFormat.Card,
    val sentCtaEnabled: Boolean? = null,
    val sentCtaVariant: CtaVariant? = null,
    val sentTapInset: Int? = null,
) {
    /**
     * A null payload yields the fallback format for `maxHeight` and all `sent*` fields null.
     * Tap-inset traces: 3.7 floors to 3; 20.2 floors to 20 and is clamped to 14; -0.5 floors to -1
     * and is clamped to 0; NaN becomes null. `coerceIn` works on doubles before `toInt`, so
     * oversized values are already capped when converted. A served CTA variant is stored as
     * whatever `CtaVariant.fromWireValue` returns for it.
     */
    companion object {
        // Client-side clamp for the tap inset — never trust the wire.
        const val MAX_TAP_INSET = 14
        /**
         * Build the stored values from a served presentation. A missing or unrecognized
         * format falls back to [AdFormat.fallback] for the given [maxHeight].
         *
         * All `cta.*` facts are recorded exactly as served (absent stays absent). The
         * tap-inset is dropped when NaN, otherwise floored to an integer and clamped to
         * `0..MAX_TAP_INSET`. `floor` first so a fractional `0 < x < 1` floors to `0`.
         */
        fun from(payload: AdPresentation?, maxHeight: Int?): AdPresentationValues =
            AdPresentationValues(
                format = AdFormat.fromWireValue(payload?.format)
                    ?: AdFormat.fallback(maxHeight),
                sentCtaEnabled = payload?.ctaEnabled,
                sentCtaVariant = payload?.ctaVariant?.let { CtaVariant.fromWireValue(it) },
                sentTapInset = payload?.tapInset
                    ?.takeIf { s -> !s.isNaN() }?.let { s ->
                        floor(s).coerceIn(0.0, MAX_TAP_INSET.toDouble()).toInt()
                    },
            )
    }

    /** Normalized CTA on/off: absent ⇒ on. Callers read this, not the raw field. */
    val ctaEnabled: Boolean get() = sentCtaEnabled ?: true
    /** Normalized CTA variant: absent ⇒ control. */
    val ctaVariant: CtaVariant get() = sentCtaVariant ?: CtaVariant.Control
    /** Normalized tap-inset (floored/clamped at the wire boundary); absent ⇒ none. */
    val tapInset: Dp get() = (sentTapInset ?: 0).dp
}
