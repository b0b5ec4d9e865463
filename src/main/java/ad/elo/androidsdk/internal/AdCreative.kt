/*
 * Describes one ad as received in JSON, with the @Json names mapping snake_case keys onto the
 * properties.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi uses a generated adapter for this class; the five non-null properties without defaults
 * must appear in the JSON, and every other property defaults to null.
 */
@JsonClass(generateAdapter = true)
internal data class AdCreative(
    @Json(name = "ad_id") val id: String,
    val source: String? = null,
    @Json(name = "offer_type") val offerType: OfferType? = null,
    val format: String? = null,
    val title: String,
    val description: String? = null,
    @Json(name = "image_url") val imageUrl: String? = null,
    @Json(name = "cta_text") val ctaText: String? = null,
    val presentation: AdPresentation? = null,
    @Json(name = "click_url") val clickUrl: String,
    @Json(name = "click_trackers") val clickTrackers: List<String>? = null,
    @Json(name = "render_url") val renderUrl: String,
    @Json(name = "impression_url") val impressionUrl: String,
    val adm: String? = null,
)
