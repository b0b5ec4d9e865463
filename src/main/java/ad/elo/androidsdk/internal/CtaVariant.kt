/*
 * Maps a wire string to a CTA experiment condition, each entry fixing whether an icon shows and
 * which attention animation plays.
 */
package ad.elo.androidsdk.internal

/**
 * CTA experiment condition, identified on the wire by [wireName].
 */
internal enum class CtaVariant(
    val wireName: String,
    val showsIcon: Boolean,
    val attention: Attention,
) {
    Control(wireName = "control", showsIcon = false, attention = Attention.None),
    Icon(wireName = "icon", showsIcon = true, attention = Attention.None),
    IconBounce(wireName = "icon_bounce", showsIcon = true, attention = Attention.Bounce),
    IconShimmer(wireName = "icon_shimmer", showsIcon = true, attention = Attention.Shimmer);

    enum class Attention {
        None,
        Bounce,
        Shimmer,
    }

    companion object {
        /**
         * Matching is exact and case-sensitive, so null, empty or unknown values all fall back to
         * Control, which has no icon and no animation.
         */
        fun fromWireValue(value: String?): CtaVariant =
            entries.firstOrNull { it.wireName == value } ?: Control
    }
}
