/*
 * Optional height and width limits, sent as max_height and max_width, both null unless set.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RequestDimensions(
    @Json(name = "max_height") val maxHeight: Int? = null,
    @Json(name = "max_width") val maxWidth: Int? = null,
)
