/*
 * Holds a debug ad response keyed by request_id, with an optional ecpm number and optional
 * AdCreative.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DebugAdResponsePayload(
    @Json(name = "request_id") val requestId: String,
    @Json(name = "ecpm") val ecpm: Double? = null,
    @Json(name = "ad") val ad: AdCreative? = null
)
