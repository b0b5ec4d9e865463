/*
 * Wire form of one context object, with its required type and description strings.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class ApiContextObject(
    @Json(name = "type") val type: String,
    @Json(name = "description") val description: String,
)
