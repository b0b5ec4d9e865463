/*
 * Checks that ConfigurationValidator reports one issue for each blank publisherId or adUnitId.
 * Also checks that EloAdLoader turns load failures into AdResult.NoFill with a reason of
 * NetworkError, Timeout or NoBids. The local MockWebServer's dispatcher returns whatever answer
 * holds at that moment. So each case swaps the response and calls the load helper, which builds a
 * fresh loader against the server.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.EloNetworkConfiguration
import ad.elo.androidsdk.NoFillReason
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.net.InetAddress
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkRulesTest {
    @Test
    fun validatorReportsEveryBlankId() {
        fun issues(publisher: String, adUnit: String) =
            ConfigurationValidator.validate(EloConfiguration(EloNetworkConfiguration(publisher, adUnit)))
                .map { it.message }
        assertEquals(emptyList<String>(), issues("pub", "unit"))
        assertEquals(listOf("publisherId is empty or blank"), issues("", "unit"))
        assertEquals(listOf("adUnitId is empty or blank"), issues("pub", "  "))
        // Both ids blank give two issues, so the validator does not stop at the first.
        assertEquals(2, issues(" ", "").size)
    }

    @Test
    fun loadFailuresAreClassifiedIntoNoFillReasons() {
        IdentityStore.resetForTesting()
        var answer = MockResponse()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val client = EloClient("http://127.0.0.1:${server.port}/")
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The visitor id and device signals come from injected lambdas, so a case can make them
        // throw or hang. The cast makes the test fail if load returns anything but NoFill.
        fun load(timeoutMs: Long = 5_000, visitorId: suspend (Context) -> String = { "v1" }) = runBlocking {
            val loader = EloAdLoader(
                context, client, "pub", "unit", "s1",
                visitorIdProvider = visitorId,
                deviceSignalsProvider = { _, _ -> DeviceSignals("android", "15", "m", "1", null, null, null) },
            )
            (loader.load(AdLoadRequest(emptyList(), emptyList(), consent = ConsentSignals(false, false), timeoutMs = timeoutMs)) as AdResult.NoFill).reason
        }
        try {
            // A 500 and a dropped connection both count as NetworkError.
            answer = MockResponse().setResponseCode(500) // EloError.ServerError
            assertEquals(NoFillReason.NetworkError, load())
            answer = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) // EloError.NetworkError
            assertEquals(NoFillReason.NetworkError, load())
            // The body is valid JSON but lacks request_id, and a decoding failure counts as
            // NoBids, not a network error.
            answer = MockResponse().setBody("""{"ecpm":1.0}""") // missing request_id: JsonDataException
            assertEquals(NoFillReason.NoBids, load())
        } finally {
            server.shutdown()
        }
        // The server is down by now, so each outcome comes from what the visitor id provider
        // throws: IOException gives NetworkError, EloError.Timeout gives Timeout, and an unrelated
        // exception gives NoBids.
        assertEquals(NoFillReason.NetworkError, load { throw IOException("io") })
        assertEquals(NoFillReason.Timeout, load { throw EloError.Timeout() })
        assertEquals(NoFillReason.NoBids, load { throw IllegalStateException("x") })
        // The budget is 50 ms against a 10 s suspension, so the loader's own time limit has to end
        // the wait and report Timeout.
        assertEquals(NoFillReason.Timeout, load(timeoutMs = 50) { delay(10_000); "v1" })
    }
}
