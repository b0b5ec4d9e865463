/*
 * Declares two POST calls that both carry an optional X-Elo-State header, which Retrofit omits
 * when the value is null.
 */
package ad.elo.androidsdk.internal

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Retrofit endpoints for tracking pings and SDK event posts.
 */
internal interface EventsApi {
    /**
     * The target comes from url at call time; a relative value resolves against the base URL.
     */
    @POST
    suspend fun ping(
        @Url url: String,
        @Header("X-Elo-State") stateHeader: String?,
    ): Response<Unit>

    @POST("sdk/events")
    suspend fun postSdkEvent(
        @Header("X-Elo-State") stateHeader: String?,
        @Body body: SdkEventRequest,
    ): Response<Unit>
}
