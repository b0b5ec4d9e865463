/*
 * Holds an ad's viewability data in the JSON shape Moshi's generated adapter uses, with snake_case
 * keys. The secondary constructor copies a snapshot's seven values and adds the elapsed render
 * time.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdViewableData(
  @Json(name = "x") val x: Float,
  @Json(name = "y") val y: Float,
  @Json(name = "width") val width: Float,
  @Json(name = "height") val height: Float,
  @Json(name = "window_width") val windowWidth: Float,
  @Json(name = "window_height") val windowHeight: Float,
  @Json(name = "visible_fraction") val visibleFraction: Float,
  @Json(name = "ms_since_render") val msSinceRender: Long,
) {
  /**
   * Fields are copied one to one without conversion, so visibleFraction 0.5 becomes
   * visible_fraction 0.5. msSinceRender comes only from the caller.
   */
  constructor(snapshot: AdViewabilitySnapshot, msSinceRender: Long) : this(
    x = snapshot.x,
    y = snapshot.y,
    width = snapshot.width,
    height = snapshot.height,
    windowWidth = snapshot.windowWidth,
    windowHeight = snapshot.windowHeight,
    visibleFraction = snapshot.visibleFraction,
    msSinceRender = msSinceRender,
  )
}
