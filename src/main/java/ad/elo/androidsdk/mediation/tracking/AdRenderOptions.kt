/*
 * Groups the styling settings for drawing an ad into one immutable value, with a default for every
 * field so it can be built with no arguments.
 */
package ad.elo.androidsdk.mediation.tracking

import ad.elo.androidsdk.EloAdChrome

/**
 * As a data class it gets value equality and copy, so a variant can be made by changing a few
 * fields; the dp sizes are plain floats and are not converted here.
 */
internal data class AdRenderOptions(
    val sponsoredLabel: String = "Ad",
    val cardBackgroundColor: Int? = null,
    val titleColor: Int? = null,
    val descriptionColor: Int? = null,
    val badgeColor: Int? = null,
    val borderColor: Int? = null,
    val borderWidthDp: Float? = null,
    val cornerRadiusDp: Float? = null,
    val primaryColor: Int? = null,
    val onPrimaryColor: Int? = null,
    val thumbnailBackgroundColor: Int? = null,
    val callToActionBackgroundColor: Int? = null,
    val callToActionForegroundColor: Int? = null,
    val chrome: EloAdChrome = EloAdChrome.Standard,
)
