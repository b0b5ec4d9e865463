/*
 * Consent flags sent with each ad request under the keys coppa and tfua.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Whether the request is subject to COPPA and whether the user is treated as under the age of
 * consent.
 */
@JsonClass(generateAdapter = true)
internal data class ConsentSignals(
    @Json(name = "coppa") val coppa: Boolean,
    @Json(name = "tfua") val tfua: Boolean,
)
