package ad.elo.androidsdk

/** The sponsored label drawn on every ad. */
public data class EloAdDisclosure(public val label: String) {
    public companion object {
        /** The plain "Ad" label. */
        public val default: EloAdDisclosure = EloAdDisclosure("Ad")
    }
}
