/*
 * Holds optional style overrides for an ad component: colors, border width, corner radius,
 * description overflow, font and chrome. Null means a field is unset, and copy can change single
 * fields.
 */
package ad.elo.androidsdk

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp

/** Per-component style override. Every field is optional. */
@Stable
public data class EloAdStyle(
    // Colors.
    val cardBackground: Color? = null,
    val titleColor: Color? = null,
    val descriptionColor: Color? = null,
    val badgeColor: Color? = null,
    val callToActionBackground: Color? = null,
    val callToActionForeground: Color? = null,
    val borderColor: Color? = null,
    // Sizes.
    val borderWidth: Dp? = null,
    val cornerRadius: Dp? = null,
    // Behavior.
    val descriptionOverflow: EloAdDescriptionOverflow? = null,
    val fontFamily: FontFamily? = null,
    val chrome: EloAdChrome? = null,
) {
    /**
     * Default equals a bare EloAdStyle(), so it compares equal to any style built with no
     * overrides.
     */
    public companion object {
        /** Style with every field left unset. */
        public val Default: EloAdStyle = EloAdStyle()
    }
}
