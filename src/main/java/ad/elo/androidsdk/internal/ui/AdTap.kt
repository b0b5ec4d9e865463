package ad.elo.androidsdk.internal.ui

/**
 * One tap on an ad: the region it hit, its position and the container's size (all in dp), and
 * whether it opened the ad's link.
 */
internal data class AdTap(
    val region: AdTapRegion,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val opened: Boolean,
)
