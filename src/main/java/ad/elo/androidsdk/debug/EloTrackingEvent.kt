package ad.elo.androidsdk.debug

/**
 * Internal tracking event category: which kind of tracker fired.
 */
internal enum class EloTrackingEvent { RENDER, IMPRESSION, CLICK, TAP, BROWSER_OPEN, BROWSER_CLOSE, VIEWABLE }
