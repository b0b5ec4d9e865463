/*
 * Pricing model of a creative, read by Moshi's built-in enum adapter from the lowercase names set
 * by each `@Json` annotation.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json

/**
 * How the advertiser pays: per click, per thousand impressions or per action.
 */
internal enum class OfferType {
    @Json(name = "cpc")
    Cpc,

    @Json(name = "cpm")
    Cpm,

    @Json(name = "cpa")
    Cpa,
}
