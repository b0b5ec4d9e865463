/*
 * Converts the host's proposed Dp size limits into whole-point integer bounds for an ad request,
 * with one nullable Int per axis. The companion's of applies wholeDp to each axis on its own, so a
 * null, NaN, infinite or over-limit axis is left unconstrained while the other axis can still be
 * bounded.
 */
package ad.elo.androidsdk.internal

import androidx.compose.ui.unit.Dp
import kotlin.math.floor

/**
 * Maximum container dimensions (in dp) the host composable proposes to the ad slot. A null value
 * means the axis is unconstrained.
 *
 * All values are whole Int device points: floored to an integer, minimum 1.
 */
internal data class AdDimensions(
    val maxHeight: Int? = null,
    val maxWidth: Int? = null,
) {
    /**
     * Builds integral device-point bounds from [Dp] values, mapping null or non-finite axes to
     * null.
     */
    internal companion object {
        // Largest whole-dp bound that is sent; larger measurements are treated as unconstrained.
        const val MAX_VALUE = 65_535

        /**
         * Example: of(180.9.dp, null) gives maxHeight 180 and maxWidth null.
         */
        fun of(maxHeight: Dp?, maxWidth: Dp?) =
            AdDimensions(maxHeight = maxHeight.wholeDp(), maxWidth = maxWidth.wholeDp())

        // Floors a finite, known Dp to whole points (min. 1). NaN/Infinite, or a null axis, maps
        // the bound to "unknown" (null). Finite values are floored into [1, MAX_VALUE]; anything
        // larger than MAX_VALUE is dropped (returns null = unconstrained) rather than coerced to
        // the max.
        fun Dp?.wholeDp(): Int? {
            val raw = this?.value ?: return null
            if (raw.isNaN() || raw.isInfinite()) return null
            // Worked values: 0.4 floors to 0 and is raised to 1, 320.7 becomes 320, and 70000
            // exceeds MAX_VALUE so the result is null.
            val rounded = floor(raw.toDouble())
            return when {
                rounded < 1 -> 1
                rounded > MAX_VALUE -> null
                else -> rounded.toInt()
            }
        }
    }
}
