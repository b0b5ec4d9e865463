/*
 * Test stand-in for the Elo ad server: a local MockWebServer that answers ad requests with a
 * creative built from the request, serves a small placeholder PNG, accepts pings and events, and
 * records every request it received.
 */
package ad.elo.stubs

import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class AdServerStub : Closeable {

    /** One received request; path has no leading slash, header is the X-Elo-State value. */
    data class Received(val method: String, val path: String, val header: String?, val body: String)

    /** When set, every POST answers with this HTTP status. */
    @Volatile var failWith: Int? = null

    /** Delay before the ad answer's headers are sent. */
    @Volatile var answerDelayMs: Long = 0

    private val server = MockWebServer()
    private val lock = Any()
    private val log = mutableListOf<Received>()
    private val counter = AtomicInteger()
    /** A plain one-colour placeholder image. */
    private val png = checkNotNull(javaClass.getResourceAsStream("placeholder.png")).use { it.readBytes() }

    val baseUrl: String
        get() = "http://127.0.0.1:${server.port}/"

    val received: List<Received>
        get() = synchronized(lock) { log.toList() }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
    }

    fun start(): AdServerStub {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() {
        server.shutdown()
    }

    fun paths(): List<String> = received.map { it.path }

    fun adRequests(): List<JSONObject> =
        received.filter { it.method == "POST" && route(it.path) == "sdk/ad" }.map { JSONObject(it.body) }

    fun events(): List<JSONObject> =
        received.filter { it.method == "POST" && route(it.path) == "sdk/events" }.map { JSONObject(it.body) }

    /** Waits until a request whose path (no leading slash) starts with prefix has arrived. */
    fun awaitPath(prefix: String, timeoutMs: Long = 5000): Boolean {
        val wanted = prefix.removePrefix("/")
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            if (paths().any { it.startsWith(wanted) }) return true
            if (System.currentTimeMillis() >= deadline) return false
            Thread.sleep(10)
        }
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val method = request.method ?: ""
        val path = (request.path ?: "").removePrefix("/")
        val body = request.body.readUtf8()
        synchronized(lock) { log.add(Received(method, path, request.getHeader("X-Elo-State"), body)) }

        val route = route(path)
        if (method == "POST") {
            failWith?.let { return MockResponse().setResponseCode(it) }
            if (route == "sdk/ad") return adAnswer(body)
            return MockResponse().setResponseCode(204)
        }
        if (method == "GET" && route == "image.png") {
            return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
        }
        return MockResponse().setResponseCode(404)
    }

    private fun adAnswer(body: String): MockResponse {
        val n = counter.incrementAndGet()
        val request = runCatching { JSONObject(body) }.getOrNull() ?: JSONObject()
        val userText = lastUserMessage(request.optJSONArray("messages"))
        val json = JSONObject().put("request_id", "req-$n")
        if (userText == null) {
            json.put("ad", JSONObject.NULL)
        } else {
            val dims = request.optJSONObject("dimensions")
            val strip = dims != null && dims.has("max_height") && !dims.isNull("max_height") &&
                dims.getDouble("max_height") < 100
            val presentation = JSONObject()
                .put("format", if (strip) "strip" else "card")
                .put("cta_enabled", true)
                .put("cta_variant", "control")
                .put("tap_inset", 4)
            val ad = JSONObject()
                .put("ad_id", "creative-$n")
                .put("title", "Ad for: " + userText.take(40))
                .put("description", "Matched to your conversation")
                .put("cta_text", "Open")
                .put("click_url", baseUrl + "click/$n")
                .put("render_url", baseUrl + "render/$n")
                .put("impression_url", baseUrl + "impression/$n")
                .put("image_url", baseUrl + "image.png")
                .put("presentation", presentation)
            json.put("ecpm", 1.5).put("ad", ad)
        }
        return MockResponse()
            .setHeader("Content-Type", "application/json")
            .setBody(json.toString())
            .setHeadersDelay(answerDelayMs, TimeUnit.MILLISECONDS)
    }

    private fun lastUserMessage(messages: JSONArray?): String? {
        if (messages == null) return null
        var text: String? = null
        for (i in 0 until messages.length()) {
            val m = messages.optJSONObject(i) ?: continue
            if (m.optString("role") == "user") text = m.optString("content")
        }
        return text
    }

    private fun route(path: String): String = path.substringBefore('?')
}
