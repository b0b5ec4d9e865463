/*
 * Converts DeviceSignals to and from a JSON object with snake_case keys. The four strings os,
 * os_version, model and sdk_version are required: an explicit null fails with unexpectedNull and
 * an absent key with missingProperty. locale, lat and lon accept null, and an absent key leaves
 * them null, so the plain constructor always suffices. toJson writes all seven keys in order.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class DeviceSignalsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DeviceSignals>() {
    /**
     * selectName returns the index in this list, which the when branches in fromJson rely on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("os", "os_version", "model",
            "sdk_version", "locale", "lat", "lon")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "os")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "locale")

    /**
     * The boxed Double type makes Moshi hand back its null-safe adapter, shared by lat and lon.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "lat")

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("DeviceSignals").append(')')
    }

    override fun fromJson(reader: JsonReader): DeviceSignals {
        var os: String? = null
        var osVersion: String? = null
        var model: String? = null
        var sdkVersion: String? = null
        var locale: String? = null
        var lat: Double? = null
        var lon: Double? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> os = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("os", "os", reader)
                1 -> osVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("osVersion", "os_version", reader)
                2 -> model = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("model", "model", reader)
                3 -> sdkVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("sdkVersion", "sdk_version", reader)
                4 -> locale = nullableStringAdapter.fromJson(reader)
                5 -> lat = nullableDoubleAdapter.fromJson(reader)
                6 -> lon = nullableDoubleAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return DeviceSignals(
            os = os ?: throw Util.missingProperty("os", "os", reader),
            osVersion = osVersion ?: throw Util.missingProperty("osVersion", "os_version", reader),
            model = model ?: throw Util.missingProperty("model", "model", reader),
            sdkVersion = sdkVersion ?: throw Util.missingProperty("sdkVersion", "sdk_version", reader),
            locale = locale,
            lat = lat,
            lon = lon,
        )
    }

    override fun toJson(writer: JsonWriter, value_: DeviceSignals?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("os")
        stringAdapter.toJson(writer, value_.os)
        writer.name("os_version")
        stringAdapter.toJson(writer, value_.osVersion)
        writer.name("model")
        stringAdapter.toJson(writer, value_.model)
        writer.name("sdk_version")
        stringAdapter.toJson(writer, value_.sdkVersion)
        writer.name("locale")
        nullableStringAdapter.toJson(writer, value_.locale)
        writer.name("lat")
        nullableDoubleAdapter.toJson(writer, value_.lat)
        writer.name("lon")
        nullableDoubleAdapter.toJson(writer, value_.lon)
        writer.endObject()
    }
}
