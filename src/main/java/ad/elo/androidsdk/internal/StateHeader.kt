/*
 * Builds the X-Elo-State header value: a JSON object with the visitor, session, publisher and ad
 * unit ids, encoded as URL-safe Base64 without padding or line breaks.
 */
package ad.elo.androidsdk.internal

import java.util.Base64
import org.json.JSONObject

/** Encodes the request state carried by every call to the ad server. */
internal object StateHeader {
    /**
     * The JSON keys are visitor_id, session_id, publisher_id and ad_unit_id, and the JSON text is
     * encoded as UTF-8 before Base64.
     */
    fun encode(visitorId: String, sessionId: String, publisherId: String, adUnitId: String): String {
        val json = JSONObject()
            .put("visitor_id", visitorId)
            .put("session_id", sessionId)
            .put("publisher_id", publisherId)
            .put("ad_unit_id", adUnitId)
            .toString()
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray(Charsets.UTF_8))
    }
}
