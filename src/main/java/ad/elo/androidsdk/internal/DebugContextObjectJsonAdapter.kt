/*
 * Converts DebugContextObject to and from a JSON object with one required string key, type.
 * Reading matches keys against a prebuilt options table and skips unknown ones. The object is
 * built only after the closing brace, and writing always emits the type key.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class DebugContextObjectJsonAdapter(moshi: Moshi) :
    JsonAdapter<DebugContextObject>() {
  private val options: JsonReader.Options = JsonReader.Options.of("type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "type")

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("DebugContextObject").append(')') }

  public override fun fromJson(reader: JsonReader): DebugContextObject {
    var type: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns 0 for type and -1 for any other key, and a JSON null for type throws at
      // once.
      when (reader.selectName(this.options)) {
        0 -> type =
            this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
                reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An object with no type key, such as {}, throws here instead of building with a null type.
    return DebugContextObject(
        type = type ?: throw Util.missingProperty("type", "type", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: DebugContextObject?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    this.stringAdapter.toJson(writer, value_.type)
    writer.endObject()
  }
}
