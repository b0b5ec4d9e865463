package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Tap data. Field names are mapped explicitly to `snake_case` JSON keys.
 */
@JsonClass(generateAdapter = true)
internal data class AdTapData(
    @Json(name = "region")
    val region: String,
    @Json(name = "x")
    val x: Float,
    @Json(name = "y")
    val y: Float,
    @Json(name = "width")
    val width: Float,
    @Json(name = "height")
    val height: Float,
    @Json(name = "opened")
    val opened: Boolean,
    @Json(name = "ms_since_impression")
    val msSinceImpression: Long,
    @Json(name = "tap_index")
    val tapIndex: Int,
)
