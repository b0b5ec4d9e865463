/*
 * Describes an event report tied to an ad opportunity and, optionally, an ad id, with a free-form
 * event_data value whose shape depends on type. The companion's factories take the ids from an
 * EloAd and pair the matching type constant with its payload.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloAd
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * SDK event payload.
 *
 * The type-specific event data is stored as an untyped JSON value; typed
 * views are available through [adTap] and [adViewable].
 */
@JsonClass(generateAdapter = true)
internal data class SdkEventRequest(
  @Json(name = "type") val type: String,
  @Json(name = "ad_opportunity_id") val adOpportunityId: String,
  @Json(name = "ad_id") val adId: String?,
  @Json(name = "event_data") val eventData: Any
) {
  /**
   * Non-null only when eventData is an AdTapData instance; events built by browserOpen or
   * browserClose give null here and in adViewable.
   */
  val adTap: AdTapData?
    get() = eventData as? AdTapData

  val adViewable: AdViewableData?
    get() = eventData as? AdViewableData

  companion object {
    const val AD_TAP_TYPE = "ad_tap"
    const val BROWSER_OPEN_TYPE = "browser_open"
    const val BROWSER_CLOSE_TYPE = "browser_close"
    const val AD_VIEWABLE_TYPE = "ad_viewable"

    /**
     * Carries an empty map rather than null, because eventData may not be null.
     */
    fun browserOpen(ad: EloAd): SdkEventRequest = SdkEventRequest(
      type = BROWSER_OPEN_TYPE,
      adOpportunityId = ad.id,
      adId = ad.creativeId,
      eventData = emptyMap<String, Any>()
    )

    fun browserClose(ad: EloAd, dwellMs: Long): SdkEventRequest = SdkEventRequest(
      type = BROWSER_CLOSE_TYPE,
      adOpportunityId = ad.id,
      adId = ad.creativeId,
      eventData = BrowserCloseData(dwellMs = dwellMs)
    )

    fun adViewable(ad: EloAd, snapshot: AdViewabilitySnapshot, msSinceRender: Long): SdkEventRequest = SdkEventRequest(
      type = AD_VIEWABLE_TYPE,
      adOpportunityId = ad.id,
      adId = ad.creativeId,
      eventData = AdViewableData(snapshot, msSinceRender)
    )
  }
}
