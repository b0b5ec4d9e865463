/*
 * Holds the JSON body of a debug ad request, and Moshi's generated adapter maps each property to
 * its snake_case key.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The counts are required even though their lists are nullable, so a count can go out with its
 * list null; when parsing, absent keys take their defaults, such as RequestDimensions().
 */
@JsonClass(generateAdapter = true)
internal data class DebugAdRequestPayload(
    @Json(name = "publisher_id") val publisherId: String,
    @Json(name = "ad_unit_id") val adUnitId: String,
    @Json(name = "session_id") val sessionId: String,
    @Json(name = "visitor_id") val visitorId: String,
    @Json(name = "message_count") val messageCount: Int,
    @Json(name = "messages") val messages: List<DebugMessage>? = null,
    @Json(name = "context_count") val contextCount: Int,
    @Json(name = "context") val context: List<DebugContextObject>? = null,
    @Json(name = "dimensions") val dimensions: RequestDimensions = RequestDimensions(),
    @Json(name = "consent") val consent: ConsentSignals? = null,
    @Json(name = "device") val device: DeviceSignals? = null,
    @Json(name = "user") val user: UserSignals? = null,
)
