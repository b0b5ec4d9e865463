package ad.elo.androidsdk

/** How a description longer than its space is cut. */
public enum class EloAdDescriptionOverflow {
    /** Cut at the last line that fits, ending in an ellipsis. */
    Ellipsis,

    /** Cut at the edge with no ellipsis. */
    Clip,
}
