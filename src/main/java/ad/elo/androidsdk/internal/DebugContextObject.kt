/*
 * Holds the single required type field read from or written to JSON.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DebugContextObject(@Json(name = "type") val type: String)
