/*
 * Converts AdRequest objects to and from JSON objects with snake_case keys, handing each field to
 * an adapter taken from the supplied Moshi instance at construction. fromJson reads keys in any
 * order and skips unknown ones. It rejects null for the four id strings and for dimensions, and
 * records in a bitmask which of the six later fields were present. That mask decides whether
 * AdRequest is built through its plain constructor or through its default-argument constructor,
 * which is found by reflection once and cached. toJson writes all ten keys in a fixed order.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class AdRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AdRequest>() {
    /**
     * selectName returns the index of the matched name, so this order must match the when branches
     * in fromJson: 0 is publisher_id and 9 is user.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("publisher_id",
            "ad_unit_id", "session_id", "visitor_id", "messages", "context", "dimensions",
            "consent", "device", "user")

    /**
     * One String adapter serves all four id fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "publisherId")

    private val nullableListOfApiChatMessageAdapter: JsonAdapter<List<ApiChatMessage>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, ApiChatMessage::class.java),
            emptySet(), "messages")

    private val nullableListOfApiContextObjectAdapter: JsonAdapter<List<ApiContextObject>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, ApiContextObject::class.java),
            emptySet(), "context")

    private val requestDimensionsAdapter: JsonAdapter<RequestDimensions> =
            moshi.adapter(RequestDimensions::class.java, emptySet(), "dimensions")

    private val nullableConsentSignalsAdapter: JsonAdapter<ConsentSignals?> =
            moshi.adapter(ConsentSignals::class.java, emptySet(), "consent")

    private val nullableDeviceSignalsAdapter: JsonAdapter<DeviceSignals?> =
            moshi.adapter(DeviceSignals::class.java, emptySet(), "device")

    private val nullableUserSignalsAdapter: JsonAdapter<UserSignals?> =
            moshi.adapter(UserSignals::class.java, emptySet(), "user")

    /**
     * Volatile so a constructor looked up by one thread is visible to others; two threads racing
     * here only repeat the same reflective lookup.
     */
    @Volatile
    private var constructorRef: Constructor<AdRequest>? = null

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("AdRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): AdRequest {
        var publisherId: String? = null
        var adUnitId: String? = null
        var sessionId: String? = null
        var visitorId: String? = null
        var messages: List<ApiChatMessage>? = null
        var context: List<ApiContextObject>? = null
        var dimensions: RequestDimensions? = null
        var consent: ConsentSignals? = null
        var device: DeviceSignals? = null
        var user: UserSignals? = null
        // Every bit starts set. Bits 4 to 9 stand for messages through user, matching their
        // positions among AdRequest's constructor parameters, and a bit is cleared when its key is
        // read. A bit still set tells the default-argument constructor to apply that parameter's
        // default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unrecognised keys are dropped together with their values, so they never make
                    // parsing fail.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null for a required id throws here; an absent key is caught
                // later by missingProperty.
                0 -> publisherId = (stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("publisherId", "publisher_id", reader))
                1 -> adUnitId = (stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adUnitId",
                        "ad_unit_id", reader))
                2 -> sessionId = (stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
                        "session_id", reader))
                3 -> visitorId = (stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("visitorId",
                        "visitor_id", reader))
                4 -> {
                    messages = nullableListOfApiChatMessageAdapter.fromJson(reader)
                    // Clears bit 4 (0xffffffef). The bit is cleared even when the value read is
                    // null, so an explicit null replaces the default rather than falling back to
                    // it.
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    context = nullableListOfApiContextObjectAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    dimensions = (requestDimensionsAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("dimensions", "dimensions", reader))
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    consent = nullableConsentSignalsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    device = nullableDeviceSignalsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    user = nullableUserSignalsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffc0f has bits 4 to 9 clear, so it matches only when all six optional keys were
        // present. For example, a body without "user" leaves bit 9 set, the mask is 0xfffffe0f,
        // and the else branch runs.
        if (mask0 == 0xfffffc0f.toInt()) {
            return AdRequest(
                publisherId = publisherId ?: throw Util.missingProperty("publisherId", "publisher_id",
                        reader),
                adUnitId = adUnitId ?: throw Util.missingProperty("adUnitId", "ad_unit_id", reader),
                sessionId = sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
                visitorId = visitorId ?: throw Util.missingProperty("visitorId", "visitor_id", reader),
                messages = messages,
                context = context,
                dimensions = dimensions as RequestDimensions,
                consent = consent,
                device = device,
                user = user
            )
        } else {
            // The looked-up constructor takes the ten fields, then the int mask, then a marker
            // argument that is passed as null below.
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef
                    ?: AdRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                            String::class.java, String::class.java,
                    List::class.java, List::class.java, RequestDimensions::class.java,
                            ConsentSignals::class.java, DeviceSignals::class.java, UserSignals::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // For each set bit, the constructor ignores the value passed in (null) and uses
            // AdRequest's default instead; the four id checks still throw if a required key was
            // absent.
            return localConstructor.newInstance(
                publisherId ?: throw Util.missingProperty("publisherId", "publisher_id", reader),
                adUnitId ?: throw Util.missingProperty("adUnitId", "ad_unit_id", reader),
                sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
                visitorId ?: throw Util.missingProperty("visitorId", "visitor_id", reader),
                messages,
                context,
                dimensions,
                consent,
                device,
                user,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: AdRequest?) {
        // A null AdRequest is refused rather than written as JSON null; callers that need null
        // must wrap this adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Keys are written in the same order as the options list, and optional values that are
        // null go through their nullable adapters.
        writer.beginObject()
        writer.name("publisher_id")
        stringAdapter.toJson(writer, value_.publisherId)
        writer.name("ad_unit_id")
        stringAdapter.toJson(writer, value_.adUnitId)
        writer.name("session_id")
        stringAdapter.toJson(writer, value_.sessionId)
        writer.name("visitor_id")
        stringAdapter.toJson(writer, value_.visitorId)
        writer.name("messages")
        nullableListOfApiChatMessageAdapter.toJson(writer, value_.messages)
        writer.name("context")
        nullableListOfApiContextObjectAdapter.toJson(writer, value_.context)
        writer.name("dimensions")
        requestDimensionsAdapter.toJson(writer, value_.dimensions)
        writer.name("consent")
        nullableConsentSignalsAdapter.toJson(writer, value_.consent)
        writer.name("device")
        nullableDeviceSignalsAdapter.toJson(writer, value_.device)
        writer.name("user")
        nullableUserSignalsAdapter.toJson(writer, value_.user)
        writer.endObject()
    }
}
