/*
 * Lists the six card areas a tap can hit, each with the string name reported for it.
 */
package ad.elo.androidsdk.internal.ui

/** Where a tap landed inside the native card. `wireName` is the region's reported name. */
internal enum class AdTapRegion(val wireName: String) {
    THUMBNAIL("thumbnail"),
    HEADLINE("headline"),
    DESCRIPTION("description"),
    CTA("cta"),
    CHEVRON("chevron"),
    CHROME("chrome"),
}
