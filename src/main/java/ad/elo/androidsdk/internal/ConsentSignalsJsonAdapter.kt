/*
 * Converts ConsentSignals to and from a JSON object with the two required boolean keys coppa and
 * tfua. Unknown keys are skipped, an explicit null fails with unexpectedNull, and a missing key
 * fails with missingProperty once the object ends.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ConsentSignalsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ConsentSignals>() {
    private val options: JsonReader.Options = JsonReader.Options.of("coppa", "tfua")

    /**
     * Boolean::class.java is the primitive type, so Moshi returns its non-null boolean adapter.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "coppa")

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("ConsentSignals").append(')')
    }

    override fun fromJson(reader: JsonReader): ConsentSignals {
        var coppa: Boolean? = null
        var tfua: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> coppa = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("coppa", "coppa", reader)
                1 -> tfua = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("tfua", "tfua", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ConsentSignals(
            coppa = coppa ?: throw Util.missingProperty("coppa", "coppa", reader),
            tfua = tfua ?: throw Util.missingProperty("tfua", "tfua", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: ConsentSignals?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("coppa")
        booleanAdapter.toJson(writer, value_.coppa)
        writer.name("tfua")
        booleanAdapter.toJson(writer, value_.tfua)
        writer.endObject()
    }
}
