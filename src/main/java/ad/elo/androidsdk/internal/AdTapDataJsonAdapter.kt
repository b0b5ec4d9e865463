/*
 * Converts AdTapData to and from a JSON object with snake_case keys through Moshi. Per-type
 * adapters come from the Moshi instance once, at construction, and every field of that type reuses
 * the same one. fromJson matches each key against a precomputed name table and hands its value to
 * the matching adapter. It builds the object only after the closing brace, so all eight keys must
 * be present and non-null. toJson always writes all eight keys in a fixed order.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class AdTapDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AdTapData>() {
  /**
   * The index order here must match the when branches in fromJson: selectName gives 0 for "region"
   * through 7 for "tap_index", and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("region", "x", "y", "width",
      "height", "opened", "ms_since_impression", "tap_index")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "region")

  /**
   * This one adapter serves x, y, width and height alike.
   */
  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
      emptySet(), "x")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "opened")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "msSinceImpression")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "tapIndex")

  /**
   * The capacity 31 fits the result exactly: "GeneratedJsonAdapter(" has 21 characters,
   * "AdTapData" has 9 and ")" has 1.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("AdTapData").append(')') }

  override fun fromJson(reader: JsonReader): AdTapData {
    // A null local means the key has not been seen yet. If a key appears twice, the later value
    // overwrites the earlier one.
    var region: String? = null
    var x: Float? = null
    var y: Float? = null
    var width: Float? = null
    var height: Float? = null
    var opened: Boolean? = null
    var msSinceImpression: Long? = null
    var tapIndex: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for any key throws here instead of being stored, because no
        // property of AdTapData accepts null.
        0 -> region = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("region", "region", reader)
        1 -> x = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("x", "x", reader)
        2 -> y = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("y", "y", reader)
        3 -> width = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("width", "width",
            reader)
        4 -> height = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("height", "height",
            reader)
        5 -> opened = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("opened",
            "opened", reader)
        6 -> msSinceImpression = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "msSinceImpression", "ms_since_impression", reader)
        7 -> tapIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tapIndex",
            "tap_index", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The value is discarded along with its name, so an unknown key with a nested object is
          // skipped whole and the loop resumes at the next name.
          reader.skipValue()
        }
      }
    }
    // Missing keys are caught only after the whole object is read. For example, an object without
    // "tap_index" throws missingProperty naming tapIndex.
    reader.endObject()
    return AdTapData(
        region = region ?: throw Util.missingProperty("region", "region", reader),
        x = x ?: throw Util.missingProperty("x", "x", reader),
        y = y ?: throw Util.missingProperty("y", "y", reader),
        width = width ?: throw Util.missingProperty("width", "width", reader),
        height = height ?: throw Util.missingProperty("height", "height", reader),
        opened = opened ?: throw Util.missingProperty("opened", "opened", reader),
        msSinceImpression = msSinceImpression ?: throw
            Util.missingProperty("msSinceImpression", "ms_since_impression", reader),
        tapIndex = tapIndex ?: throw Util.missingProperty("tapIndex", "tap_index", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AdTapData?) {
    // A null value is refused outright; writing nulls requires wrapping this adapter with
    // nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // These key names match those fromJson accepts, so written output reads back into an equal
    // AdTapData.
    writer.beginObject()
    writer.name("region")
    stringAdapter.toJson(writer, value_.region)
    writer.name("x")
    floatAdapter.toJson(writer, value_.x)
    writer.name("y")
    floatAdapter.toJson(writer, value_.y)
    writer.name("width")
    floatAdapter.toJson(writer, value_.width)
    writer.name("height")
    floatAdapter.toJson(writer, value_.height)
    writer.name("opened")
    booleanAdapter.toJson(writer, value_.opened)
    writer.name("ms_since_impression")
    longAdapter.toJson(writer, value_.msSinceImpression)
    writer.name("tap_index")
    intAdapter.toJson(writer, value_.tapIndex)
    writer.endObject()
  }
}
