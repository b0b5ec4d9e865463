/*
 * Reads and writes DebugMessage JSON, tracking which optional keys appeared so that absent ones
 * get the class defaults. Parsing fills locals and a bit mask. It then either calls the
 * constructor directly, when every defaulted key was seen, or invokes Kotlin's synthetic defaults
 * constructor, which is looked up once by reflection and cached. Writing always emits all three
 * keys and writes null for missing optionals.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class DebugMessageJsonAdapter(moshi: Moshi) : JsonAdapter<DebugMessage>() {
  private val options: JsonReader.Options = JsonReader.Options.of("role", "message_id", "timestamp")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "role")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "messageId")

  @Volatile
  private var constructorRef: Constructor<DebugMessage>? = null

  public override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("DebugMessage").append(')') }

  public override fun fromJson(reader: JsonReader): DebugMessage {
    var role: String? = null
    var messageId: String? = null
    var timestamp: String? = null
    // Bit 1 stands for messageId and bit 2 for timestamp; a set bit tells the defaults constructor
    // to use the default, so each key found clears its bit.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> role = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("role", "role",
            reader)
        1 -> {
          messageId = this.nullableStringAdapter.fromJson(reader)
          // $mask is inverted like its Kotlin's `inv()` function.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          timestamp = this.nullableStringAdapter.fromJson(reader)
          // $mask is inverted like its Kotlin's `inv()` function.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff9 is -1 with bits 1 and 2 cleared, meaning both optional keys were present, even if
    // their values were null.
    if (mask0 == 0xfffffff9.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return DebugMessage(
          role = role ?: throw Util.missingProperty("role", "role", reader),
          messageId = messageId,
          timestamp = timestamp
      )
    }

    // Reflectively invoke the synthetic defaults constructor
    val localConstructor: Constructor<DebugMessage> = this.constructorRef ?:
        DebugMessage::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        // Stores the looked-up constructor in the volatile field so later parses skip the
        // reflection lookup.
        this.constructorRef = it }
    // With only role and message_id present, mask0 is 0xfffffffd, so bit 2 stays set and timestamp
    // falls back to its null default; the trailing null fills the marker parameter.
    return localConstructor.newInstance(
        role ?: throw Util.missingProperty("role", "role", reader),
        messageId,
        timestamp,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: DebugMessage?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("role")
    this.stringAdapter.toJson(writer, value_.role)
    writer.name("message_id")
    this.nullableStringAdapter.toJson(writer, value_.messageId)
    writer.name("timestamp")
    this.nullableStringAdapter.toJson(writer, value_.timestamp)
    writer.endObject()
  }
}
