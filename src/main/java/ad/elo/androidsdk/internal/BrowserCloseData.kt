package ad.elo.androidsdk.internal

import androidx.compose.runtime.internal.StabilityInferred
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Payload for a browser close, carrying the dwell time in milliseconds.
 */
@JsonClass(generateAdapter = true)
@StabilityInferred(parameters = 1)
internal data class BrowserCloseData(
    @Json(name = "dwell_ms") val dwellMs: Long
)
