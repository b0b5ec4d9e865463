/*
 * Body of an ad request, mapped by Moshi with snake_case keys set by each `@Json` name. Identity
 * fields are required. Messages, context and the consent, device and user signals default to null.
 * Dimensions always default to an empty `RequestDimensions`.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class AdRequest(
    @Json(name = "publisher_id") val publisherId: String,
    @Json(name = "ad_unit_id") val adUnitId: String,
    @Json(name = "session_id") val sessionId: String,
    @Json(name = "visitor_id") val visitorId: String,
    @Json(name = "messages") val messages: List<ApiChatMessage>? = null,
    @Json(name = "context") val context: List<ApiContextObject>? = null,
    @Json(name = "dimensions") val dimensions: RequestDimensions = RequestDimensions(),
    @Json(name = "consent") val consent: ConsentSignals? = null,
    @Json(name = "device") val device: DeviceSignals? = null,
    @Json(name = "user") val user: UserSignals? = null,
)
