/*
 * Carries a required role plus optional message_id and timestamp, both defaulting to null.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DebugMessage(
    @Json(name = "role") val role: String,
    @Json(name = "message_id") val messageId: String? = null,
    @Json(name = "timestamp") val timestamp: String? = null
)
