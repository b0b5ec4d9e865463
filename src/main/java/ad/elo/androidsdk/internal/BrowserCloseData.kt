package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Payload for a browser close, carrying the dwell time in milliseconds.
 */
@JsonClass(generateAdapter = true)
internal data class BrowserCloseData(
    @Json(name = "dwell_ms") val dwellMs: Long
)
