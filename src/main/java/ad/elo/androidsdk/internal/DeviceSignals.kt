/*
 * Device description sent with each ad request, mapped by Moshi with snake_case keys. The OS,
 * model and SDK fields are required; locale and coordinates may be null.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DeviceSignals(
    @Json(name = "os") val os: String,
    @Json(name = "os_version") val osVersion: String,
    @Json(name = "model") val model: String,
    @Json(name = "sdk_version") val sdkVersion: String,
    @Json(name = "locale") val locale: String?,
    @Json(name = "lat") val lat: Double?,
    @Json(name = "lon") val lon: Double?,
)
