/*
 * Converts RequestDimensions to and from a JSON object with the keys max_height and max_width, and
 * both keys go through one nullable Int adapter. While reading, a bit mask records which keys
 * appeared. When both appeared, the constructor is called directly. Otherwise a reflective
 * constructor is looked up once, cached in constructorRef, and given the mask so that Kotlin fills
 * each missing property with its declared default.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class RequestDimensionsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RequestDimensions>() {
  private val options: JsonReader.Options = JsonReader.Options.of("max_height", "max_width")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "maxHeight")

  /**
   * Volatile, so a constructor cached by one thread is visible to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<RequestDimensions>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("RequestDimensions").append(')') }

  override fun fromJson(reader: JsonReader): RequestDimensions {
    var maxHeight: Int? = null
    var maxWidth: Int? = null
    // Bit 0 stands for max_height and bit 1 for max_width, and a set bit means the key was absent;
    // starting from -1 sets every bit, and clearing both bits gives 0xfffffffc.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          // Unknown name, skip it and its value.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          maxHeight = this.nullableIntAdapter.fromJson(reader)
          // The bit is cleared even when the value is an explicit null, so that null replaces the
          // default; for example, a payload with only max_height leaves mask0 at -2 (0xfffffffe),
          // so only maxWidth takes its default.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          maxWidth = this.nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return RequestDimensions(
          maxHeight = maxHeight,
          maxWidth = maxWidth
      )
    }
    // Reflectively invoke the synthetic defaults constructor.
    val localConstructor: Constructor<RequestDimensions> = this.constructorRef ?:
        RequestDimensions::class.java.getDeclaredConstructor(Int::class.javaObjectType,
        Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { this.constructorRef = it }
    return localConstructor.newInstance(
        maxHeight,
        maxWidth,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: RequestDimensions?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("max_height")
    this.nullableIntAdapter.toJson(writer, value_.maxHeight)
    writer.name("max_width")
    this.nullableIntAdapter.toJson(writer, value_.maxWidth)
    writer.endObject()
  }
}
