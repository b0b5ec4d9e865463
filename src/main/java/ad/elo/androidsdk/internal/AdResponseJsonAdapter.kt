/*
 * Converts AdResponse to and from a JSON object keyed request_id, ecpm and ad. request_id is
 * required: an explicit null fails with unexpectedNull and an absent key with missingProperty.
 * ecpm and ad accept null and stay null when absent, so the plain constructor always suffices.
 * toJson writes all three keys in order.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class AdResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AdResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("request_id", "ecpm", "ad")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "requestId")

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "ecpm")

    private val nullableAdCreativeAdapter: JsonAdapter<AdCreative?> =
        moshi.adapter(AdCreative::class.java, emptySet(), "ad")

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("AdResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): AdResponse {
        var requestId: String? = null
        var ecpm: Double? = null
        var ad: AdCreative? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> requestId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("requestId", "request_id", reader)
                1 -> ecpm = nullableDoubleAdapter.fromJson(reader)
                2 -> ad = nullableAdCreativeAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return AdResponse(
            requestId = requestId ?: throw Util.missingProperty("requestId", "request_id", reader),
            ecpm = ecpm,
            ad = ad,
        )
    }

    override fun toJson(writer: JsonWriter, value_: AdResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("request_id")
        stringAdapter.toJson(writer, value_.requestId)
        writer.name("ecpm")
        nullableDoubleAdapter.toJson(writer, value_.ecpm)
        writer.name("ad")
        nullableAdCreativeAdapter.toJson(writer, value_.ad)
        writer.endObject()
    }
}
