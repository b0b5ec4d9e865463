/*
 * Converts ApiContextObject to and from a JSON object with the two required string keys type and
 * description. Unknown keys are skipped, an explicit null fails with unexpectedNull, and a missing
 * key fails with missingProperty once the object ends.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ApiContextObjectJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ApiContextObject>() {
    /**
     * selectName returns the index of the matched name in this list, 0 for type and 1 for
     * description, or -1 for any other name; the when branches in fromJson depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "description")

    /**
     * One String adapter serves both fields, since both are required strings.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "type")

    /**
     * 38 is the exact length of GeneratedJsonAdapter(ApiContextObject): 21 characters of prefix,
     * 16 of class name and 1 closing parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("ApiContextObject").append(')')
    }

    override fun fromJson(reader: JsonReader): ApiContextObject {
        var type: String? = null
        var description: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If a key repeats in the object, the later value overwrites the earlier one.
                0 -> type = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("type", "type", reader)
                1 -> description = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("description", "description", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue consumes a nested object or array whole, so unknown keys with
                    // structured values are passed over too.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both required checks run only after endObject, so the whole object is consumed first;
        // when both keys are absent the error names type, which is checked first.
        return ApiContextObject(
            type = type ?: throw Util.missingProperty("type", "type", reader),
            description = description
                ?: throw Util.missingProperty("description", "description", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: ApiContextObject?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("description")
        stringAdapter.toJson(writer, value_.description)
        writer.endObject()
    }
}
