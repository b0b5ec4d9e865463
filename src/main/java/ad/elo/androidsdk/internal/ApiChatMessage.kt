package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Wire format for a single chat message.
 */
@JsonClass(generateAdapter = true)
data class ApiChatMessage(
    @Json(name = "role") val role: String,
    @Json(name = "content") val content: String,
    @Json(name = "message_id") val messageId: String? = null,
    @Json(name = "timestamp") val timestamp: String? = null
)
