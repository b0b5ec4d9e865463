/*
 * HTTP client for the ad server, built on Retrofit, OkHttp and a Moshi converter that parses
 * presentations leniently. Ad requests map HTTP and I/O failures to EloError; tracking pings and
 * SDK events turn a non-2xx status into EloError.ServerError and let I/O failures through as
 * they are. Coroutine cancellation is never caught.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloError
import com.squareup.moshi.Moshi
import java.io.IOException
import java.io.InterruptedIOException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Retrofit endpoint for ad requests; Retrofit omits the X-Elo-State header when it is null.
 */
internal interface AdsApi {
    @POST("sdk/ad")
    suspend fun requestAd(
        @Header("X-Elo-State") stateHeader: String?,
        @Body body: AdRequest,
    ): Response<AdResponse>
}

/**
 * Talks to the ad server at [baseUrl], or at the production host when it is null.
 */
internal class EloClient(baseUrl: String?) {
    private val moshi: Moshi = Moshi.Builder().add(LenientAdPresentationAdapter).build()

    // Retrofit rejects a base URL whose path does not end in a slash, so one is added if missing.
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl((baseUrl ?: DEFAULT_BASE_URL).let { if (it.endsWith("/")) it else "$it/" })
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    private val adsApi: AdsApi = retrofit.create(AdsApi::class.java)
    private val eventsApi: EventsApi = retrofit.create(EventsApi::class.java)

    /**
     * Throws [EloError.ServerError] for a non-2xx status or an empty 2xx body, [EloError.Timeout]
     * for a socket or call timeout, and [EloError.NetworkError] for any other I/O failure.
     */
    suspend fun requestAd(body: AdRequest, stateHeader: String): AdResponse {
        val response = try {
            adsApi.requestAd(stateHeader, body)
        } catch (e: InterruptedIOException) {
            // Covers SocketTimeoutException, a subclass, as well as OkHttp's call timeout.
            throw EloError.Timeout(e)
        } catch (e: IOException) {
            throw EloError.NetworkError(e)
        }
        return response.requireSuccess().body() ?: throw EloError.ServerError(response.code())
    }

    /** Posts to a tracking URL; I/O failures propagate unchanged. */
    suspend fun pingUrl(url: String, stateHeader: String) {
        eventsApi.ping(url, stateHeader).requireSuccess()
    }

    /** Posts an SDK event; I/O failures propagate unchanged. */
    suspend fun postSdkEvent(event: SdkEventRequest, stateHeader: String) {
        eventsApi.postSdkEvent(stateHeader, event).requireSuccess()
    }

    private fun <T> Response<T>.requireSuccess(): Response<T> {
        if (!isSuccessful) throw EloError.ServerError(code())
        return this
    }

    private companion object {
        const val DEFAULT_BASE_URL = "https://api.elo.ad/"
    }
}
