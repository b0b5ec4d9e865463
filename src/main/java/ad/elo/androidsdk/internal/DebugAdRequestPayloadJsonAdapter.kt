/*
 * Converts DebugAdRequestPayload to and from a JSON object with twelve snake_case keys. Reading
 * matches each key against a fixed options table and delegates the value to an adapter built once
 * from Moshi, with one String adapter shared by the four ids and one Int adapter shared by both
 * counts. Required properties must be present and non-null, and a bit mask records which of the
 * six defaulted ones were read. That mask chooses between the plain constructor and a cached
 * reflective call to Kotlin's default-argument constructor. Writing emits all twelve keys in the
 * options order.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

internal class DebugAdRequestPayloadJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DebugAdRequestPayload>() {
    /**
     * Positions here are the selectName results handled in fromJson and also the constructor
     * parameter indexes used for mask bits: messages is 5, context 7, dimensions 8, consent 9,
     * device 10 and user 11.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("publisher_id", "ad_unit_id",
            "session_id", "visitor_id", "message_count", "messages", "context_count", "context",
            "dimensions", "consent", "device", "user")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "publisherId")

    /**
     * Shared by message_count and context_count; both are read as Int and rejected when null.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
        emptySet(), "messageCount")

    /**
     * Built from a parameterized List type, so each element goes through the DebugMessage adapter
     * that Moshi supplies.
     */
    private val nullableListOfDebugMessageAdapter: JsonAdapter<List<DebugMessage>?> =
        moshi.adapter<List<DebugMessage>?>(Types.newParameterizedType(List::class.java,
            DebugMessage::class.java), emptySet(), "messages")

    private val nullableListOfDebugContextObjectAdapter: JsonAdapter<List<DebugContextObject>?> =
        moshi.adapter<List<DebugContextObject>?>(Types.newParameterizedType(List::class.java,
            DebugContextObject::class.java), emptySet(), "context")

    /**
     * Unlike the other object adapters this one is non-nullable, because a JSON null for
     * dimensions is rejected even though the key may be left out.
     */
    private val requestDimensionsAdapter: JsonAdapter<RequestDimensions> =
        moshi.adapter<RequestDimensions>(RequestDimensions::class.java, emptySet(), "dimensions")

    private val nullableConsentSignalsAdapter: JsonAdapter<ConsentSignals?> =
        moshi.adapter<ConsentSignals?>(ConsentSignals::class.java, emptySet(), "consent")

    private val nullableDeviceSignalsAdapter: JsonAdapter<DeviceSignals?> =
        moshi.adapter<DeviceSignals?>(DeviceSignals::class.java, emptySet(), "device")

    private val nullableUserSignalsAdapter: JsonAdapter<UserSignals?> =
        moshi.adapter<UserSignals?>(UserSignals::class.java, emptySet(), "user")

    /**
     * Cached after the first read that omits any defaulted key; Volatile publishes it to other
     * threads, and concurrent first reads only repeat an equivalent lookup.
     */
    @Volatile
    private var constructorRef: Constructor<DebugAdRequestPayload>? = null

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("DebugAdRequestPayload").append(')')
    }

    override fun fromJson(reader: JsonReader): DebugAdRequestPayload {
        var publisherId: String? = null
        var adUnitId: String? = null
        var sessionId: String? = null
        var visitorId: String? = null
        // The counts are boxed so that null can mean the key was never seen.
        var messageCount: Int? = null
        var messages: List<DebugMessage>? = null
        var contextCount: Int? = null
        var context: List<DebugContextObject>? = null
        var dimensions: RequestDimensions? = null
        var consent: ConsentSignals? = null
        var device: DeviceSignals? = null
        var user: UserSignals? = null
        // All bits start set, meaning use the default; each defaulted key that is read clears the
        // bit at its parameter index, while required keys never touch the mask.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue also consumes nested arrays or objects, so extra fields of any
                    // shape are ignored.
                    reader.skipValue()
                }
                0 -> {
                    // A duplicate key overwrites the earlier value, and a JSON null for any id
                    // throws at once.
                    publisherId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("publisherId",
                        "publisher_id", reader)
                }
                1 -> {
                    adUnitId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adUnitId",
                        "ad_unit_id", reader)
                }
                2 -> {
                    sessionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
                        "session_id", reader)
                }
                3 -> {
                    visitorId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("visitorId",
                        "visitor_id", reader)
                }
                4 -> {
                    messageCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messageCount",
                        "message_count", reader)
                }
                5 -> {
                    // Clears bit 5 (0x20) even when the list is a JSON null, so an explicit null
                    // replaces the default.
                    messages = nullableListOfDebugMessageAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    contextCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contextCount",
                        "context_count", reader)
                }
                7 -> {
                    context = nullableListOfDebugContextObjectAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    // An absent dimensions key keeps its default, but an explicit null throws
                    // here.
                    dimensions = requestDimensionsAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("dimensions", "dimensions", reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    consent = nullableConsentSignalsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    device = nullableDeviceSignalsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    user = nullableUserSignalsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
            }
        }
        reader.endObject()
        // Clearing bits 5, 7, 8, 9, 10 and 11 removes 0xFA0 from -1, giving 0xfffff05f; on this
        // path bit 8 is clear, so dimensions was assigned a non-null value and the cast below
        // holds.
        if (mask0 == 0xfffff05f.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return DebugAdRequestPayload(
                publisherId = publisherId ?: throw Util.missingProperty("publisherId", "publisher_id",
                    reader),
                adUnitId = adUnitId ?: throw Util.missingProperty("adUnitId", "ad_unit_id", reader),
                sessionId = sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
                visitorId = visitorId ?: throw Util.missingProperty("visitorId", "visitor_id", reader),
                messageCount = messageCount ?: throw Util.missingProperty("messageCount", "message_count",
                    reader),
                messages = messages,
                contextCount = contextCount ?: throw Util.missingProperty("contextCount",
                    "context_count", reader),
                context = context,
                dimensions = dimensions as RequestDimensions,
                consent = consent,
                device = device,
                user = user
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor, which eventually calls the above
            @Suppress("UNCHECKED_CAST", "RedundantSuppression", "DEPRECATION")
            val localConstructor: Constructor<DebugAdRequestPayload> = this.constructorRef ?:
                DebugAdRequestPayload::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, List::class.java, Int::class.javaPrimitiveType,
                    List::class.java, RequestDimensions::class.java, ConsentSignals::class.java,
                    DeviceSignals::class.java, UserSignals::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // Required properties are checked before any default applies, so a missing id or count
            // still throws; for example, omitting only user passes mask 0xfffff85f, and an absent
            // dimensions arrives as null with bit 8 set.
            return localConstructor.newInstance(
                publisherId ?: throw Util.missingProperty("publisherId", "publisher_id", reader),
                adUnitId ?: throw Util.missingProperty("adUnitId", "ad_unit_id", reader),
                sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
                visitorId ?: throw Util.missingProperty("visitorId", "visitor_id", reader),
                messageCount ?: throw Util.missingProperty("messageCount", "message_count", reader),
                messages,
                contextCount ?: throw Util.missingProperty("contextCount", "context_count", reader),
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

    override fun toJson(writer: JsonWriter, value_: DebugAdRequestPayload?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // The counts are written as stored and are not compared with the list sizes; how null
        // values appear in the output is left to the writer and the delegate adapters.
        writer.beginObject()
        writer.name("publisher_id")
        stringAdapter.toJson(writer, value_.publisherId)
        writer.name("ad_unit_id")
        stringAdapter.toJson(writer, value_.adUnitId)
        writer.name("session_id")
        stringAdapter.toJson(writer, value_.sessionId)
        writer.name("visitor_id")
        stringAdapter.toJson(writer, value_.visitorId)
        writer.name("message_count")
        intAdapter.toJson(writer, value_.messageCount)
        writer.name("messages")
        nullableListOfDebugMessageAdapter.toJson(writer, value_.messages)
        writer.name("context_count")
        intAdapter.toJson(writer, value_.contextCount)
        writer.name("context")
        nullableListOfDebugContextObjectAdapter.toJson(writer, value_.context)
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
