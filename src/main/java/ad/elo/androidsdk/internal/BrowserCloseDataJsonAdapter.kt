/*
 * Reads and writes BrowserCloseData as a JSON object with the single key dwell_ms holding a Long.
 * Unknown keys are skipped, an explicit null fails with unexpectedNull, and a missing key fails
 * with missingProperty once the object ends.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class BrowserCloseDataJsonAdapter : JsonAdapter<BrowserCloseData> {

    constructor(moshi: Moshi) : super() {
        this.options = JsonReader.Options.of("dwell_ms")
        this.longAdapter = moshi.adapter(Long::class.java, emptySet(), "dwellMs")
    }

    /**
     * Capacity 38 matches the text length: 21 prefix characters, 16 for the type name and 1 for
     * the closing parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("BrowserCloseData").append(')')
    }

    private val options: JsonReader.Options
    private val longAdapter: JsonAdapter<Long>

    override fun fromJson(reader: JsonReader): BrowserCloseData {
        var dwellMs: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 is dwell_ms; any other key yields -1 and is skipped below together with its
            // value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                    continue
                }
                0 -> dwellMs = longAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("dwellMs", "dwell_ms", reader)
            }
        }
        reader.endObject()
        return BrowserCloseData(
            dwellMs = dwellMs ?: throw Util.missingProperty("dwellMs", "dwell_ms", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: BrowserCloseData?) {
        // Null cannot be written directly; wrapping the adapter with nullSafe allows it.
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("dwell_ms")
        longAdapter.toJson(writer, value.dwellMs)
        writer.endObject()
    }
}
