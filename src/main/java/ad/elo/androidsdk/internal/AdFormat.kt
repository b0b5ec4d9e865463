/*
 * Maps the ad layout between its enum form and its lowercase wire strings, and picks a layout from
 * an optional height bound.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.ui.AdSlotMetrics

/**
 * Requested ad creative layout. The wire representation is the lowercase string value; the enum
 * gives us type-safe branching in the adapter layer.
 */
internal enum class AdFormat(
    val wireName: String,
) {
    Strip("strip"),
    Card("card"),
    ;

    companion object {
        /**
         * The match on wireName is exact and case-sensitive, so a null or unknown string yields
         * null.
         */
        fun fromWireValue(value: String?): AdFormat? = entries.firstOrNull { it.wireName == value }

        // Heights below the minimum card height fall back to the strip layout.
        fun fallback(maxHeight: Int?) =
            if (maxHeight != null && maxHeight < AdSlotMetrics.cardMinimumHeight.value) Strip else Card
    }
}
