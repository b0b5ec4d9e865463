/*
 * Publisher-supplied user data sent with each ad request; every field may be null.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class UserSignals(
    @Json(name = "age") val age: Int?,
    @Json(name = "gender") val gender: String?,
    @Json(name = "email") val email: String?,
    @Json(name = "phone") val phone: String?,
)
