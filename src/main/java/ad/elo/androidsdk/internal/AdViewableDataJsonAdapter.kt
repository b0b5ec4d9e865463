/*
 * Converts AdViewableData to and from a JSON object whose snake_case keys map to its seven Float
 * measurements and one Long elapsed time. The constructor builds a key table and two Moshi value
 * adapters once. fromJson walks the object, matching each key by its index in that table, and
 * builds the result only after every field has been seen. toJson writes all eight fields back in
 * table order, and nothing in the adapter changes after construction.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("UNCHECKED_CAST")
internal class AdViewableDataJsonAdapter : JsonAdapter<AdViewableData> {

    constructor(moshi: Moshi) : super() {
        // The order of these names fixes the indices that fromJson switches on: index 0 is "x" and
        // index 7 is "ms_since_render", so reordering them would send values into the wrong
        // fields.
        this.options = JsonReader.Options.of("x", "y", "width", "height", "window_width", "window_height",
      "visible_fraction", "ms_since_render")
        // One Float adapter serves all seven Float fields; the property name passed here only
        // labels error messages.
        this.floatAdapter = moshi.adapter(Float::class.java, emptySet(), "x")
        this.longAdapter = moshi.adapter(Long::class.java, emptySet(), "msSinceRender")
    }

    /**
     * The builder capacity of 36 matches the resulting text exactly: 21 characters of prefix, 14
     * for the type name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("AdViewableData").append(')')
    }

    private val options: JsonReader.Options
    private val floatAdapter: JsonAdapter<Float>
    private val longAdapter: JsonAdapter<Long>

    override fun fromJson(reader: JsonReader): AdViewableData {
        // Each field starts as null, so after the loop a null means the key never appeared; a
        // repeated key overwrites the earlier value.
        var x: Float? = null
        var y: Float? = null
        var width: Float? = null
        var height: Float? = null
        var windowWidth: Float? = null
        var windowHeight: Float? = null
        var visibleFraction: Float? = null
        var msSinceRender: Long? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName returns -1 for a key not in options, and such a key is skipped
                    // along with its whole value, nested objects included, so extra fields do not
                    // fail the read.
                    reader.skipName()
                    reader.skipValue()
                    continue
                }
                // An explicit JSON null for a required field fails here with unexpectedNull,
                // naming both the Kotlin property and the JSON key.
                0 -> x = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("x", "x",
                    reader)
                1 -> y = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("y", "y",
                    reader)
                2 -> width = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("width",
                    "width", reader)
                3 -> height = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("height",
                    "height", reader)
                4 -> windowWidth = floatAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("windowWidth", "window_width", reader)
                5 -> windowHeight = floatAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("windowHeight", "window_height", reader)
                6 -> visibleFraction = floatAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("visibleFraction", "visible_fraction", reader)
                7 -> msSinceRender = longAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("msSinceRender", "ms_since_render", reader)
                else -> continue
            }
        }
        reader.endObject()
        // A key that never appeared fails with missingProperty instead; all eight fields are
        // required, and the first missing one in this argument order is the one reported.
        return AdViewableData(
            x = x ?: throw Util.missingProperty("x", "x", reader),
            y = y ?: throw Util.missingProperty("y", "y", reader),
            width = width ?: throw Util.missingProperty("width", "width", reader),
            height = height ?: throw Util.missingProperty("height", "height", reader),
            windowWidth = windowWidth ?:
                throw Util.missingProperty("windowWidth", "window_width", reader),
            windowHeight = windowHeight ?:
                throw Util.missingProperty("windowHeight", "window_height", reader),
            visibleFraction = visibleFraction ?:
                throw Util.missingProperty("visibleFraction", "visible_fraction", reader),
            msSinceRender = msSinceRender ?:
                throw Util.missingProperty("msSinceRender", "ms_since_render", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: AdViewableData?) {
        // Null input is rejected here; to write null, callers wrap the adapter with nullSafe.
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("x")
        floatAdapter.toJson(writer, value.x)
        writer.name("y")
        floatAdapter.toJson(writer, value.y)
        writer.name("width")
        floatAdapter.toJson(writer, value.width)
        writer.name("height")
        floatAdapter.toJson(writer, value.height)
        writer.name("window_width")
        floatAdapter.toJson(writer, value.windowWidth)
        writer.name("window_height")
        floatAdapter.toJson(writer, value.windowHeight)
        writer.name("visible_fraction")
        floatAdapter.toJson(writer, value.visibleFraction)
        writer.name("ms_since_render")
        longAdapter.toJson(writer, value.msSinceRender)
        writer.endObject()
    }
}
