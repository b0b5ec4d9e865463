/*
 * Body of an ad response. request_id is required; ecpm and ad are null when the server sends no
 * bid or no creative.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class AdResponse(
    @Json(name = "request_id") val requestId: String,
    @Json(name = "ecpm") val ecpm: Double?,
    @Json(name = "ad") val ad: AdCreative?,
)
