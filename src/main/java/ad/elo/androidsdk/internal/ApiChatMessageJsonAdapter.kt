/*
 * Converts ApiChatMessage to and from a JSON object with the keys role, content, message_id and
 * timestamp. role and content are required non-null strings, while message_id and timestamp may be
 * null or absent, and fromJson records in a bit mask which of them appeared. When both appeared,
 * the normal constructor is called. Otherwise the mask goes to the class's defaults constructor,
 * which is found by reflection and cached in constructorRef, so the declared defaults fill in
 * whatever was absent.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("UNCHECKED_CAST")
internal class ApiChatMessageJsonAdapter : JsonAdapter<ApiChatMessage> {

    constructor(moshi: Moshi) : super() {
        this.options = JsonReader.Options.of("role", "content", "message_id", "timestamp")
        this.stringAdapter = moshi.adapter(String::class.java, emptySet(), "role")
        // This adapter handles the same String type as the required one but is typed nullable, so
        // these two fields accept JSON null without failing.
        this.nullableStringAdapter = moshi.adapter(String::class.java, emptySet(), "messageId")
    }

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("ApiChatMessage").append(')')
    }

    private val options: JsonReader.Options
    private val stringAdapter: JsonAdapter<String>
    private val nullableStringAdapter: JsonAdapter<String?>

    /**
     * Marked Volatile so that a constructor cached by one thread is seen by others; until it is
     * cached, concurrent reads may each look it up.
     */
    @Volatile
    private var constructorRef: Constructor<ApiChatMessage>? = null

    override fun fromJson(reader: JsonReader): ApiChatMessage {
        var role: String? = null
        var content: String? = null
        var messageId: String? = null
        var timestamp: String? = null
        // Every bit starts set, meaning "use the default"; bit 2 stands for message_id and bit 3
        // for timestamp, matching their parameter positions.
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                    continue
                }
                0 -> role = stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("role", "role", reader)
                1 -> content = stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("content", "content", reader)
                2 -> {
                    messageId = nullableStringAdapter.fromJson(reader)
                    // Clearing the bit records that message_id was present even when its value is
                    // JSON null, so an explicit null is kept and not replaced by the default.
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    timestamp = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }
            }
        }
        reader.endObject()
        // 0xfffffff3 is -1 with bits 2 and 3 cleared, so this branch runs only when both optional
        // keys appeared; with only message_id present the mask is 0xfffffffb, and the reflective
        // path supplies the timestamp default.
        if (mask0 == 0xfffffff3.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return ApiChatMessage(
                role = role ?: throw Util.missingProperty("role", "role", reader),
                content = content ?: throw Util.missingProperty("content", "content", reader),
                messageId = messageId,
                timestamp = timestamp
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST", "RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
            val localConstructor: Constructor<ApiChatMessage> = this.constructorRef ?:
              ApiChatMessage::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The last two arguments are the mask and the null marker that the defaults
            // constructor takes; required fields still fail with missingProperty before the call.
            return localConstructor.newInstance(
                role ?: throw Util.missingProperty("role", "role", reader),
                content ?: throw Util.missingProperty("content", "content", reader),
                messageId,
                timestamp,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: ApiChatMessage?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("role")
        stringAdapter.toJson(writer, value.role)
        writer.name("content")
        stringAdapter.toJson(writer, value.content)
        writer.name("message_id")
        // Optional fields go through the nullable adapter, so a null value is passed to the writer
        // instead of raising.
        nullableStringAdapter.toJson(writer, value.messageId)
        writer.name("timestamp")
        nullableStringAdapter.toJson(writer, value.timestamp)
        writer.endObject()
    }
}
