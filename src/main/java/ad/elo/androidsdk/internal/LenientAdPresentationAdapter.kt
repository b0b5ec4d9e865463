/*
 * A Moshi adapter pair for AdPresentation that tolerates malformed payloads. fromJson reads the
 * four known snake_case keys and keeps a value only when its token type fits, so a field of the
 * wrong type becomes null instead of throwing. toJson writes only the non-null fields, using the
 * same key names.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

/** Parses [AdPresentation], skipping fields of a mismatched type instead of throwing. */
internal object LenientAdPresentationAdapter {

    /**
     * selectName returns the index of the matching key, 0 to 3, which the branches below rely on.
     */
    private val names = JsonReader.Options.of("format", "cta_enabled", "cta_variant", "tap_inset")

    @FromJson
    fun fromJson(reader: JsonReader): AdPresentation? {
        // A value that is not an object, such as a string or an array, is consumed so the reader
        // stays in position, and the result is null.
        if (reader.peek() != JsonReader.Token.BEGIN_OBJECT) return reader.skipValue().let { null }

        var format: String? = null
        var ctaEnabled: Boolean? = null
        var ctaVariant: String? = null
        var tapInset: Double? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // When no key matches, selectName returns -1 without consuming the name, so the else
            // branch skips both the name and its value.
            when (reader.selectName(names)) {
                0 -> format = readStringOrSkip(reader)
                1 -> ctaEnabled = if (reader.peek() == JsonReader.Token.BOOLEAN) {
                    reader.nextBoolean()
                } else {
                    skipAsNull(reader)
                }
                2 -> ctaVariant = readStringOrSkip(reader)
                3 -> tapInset = LenientDoubleAdapter.fromJson(reader)
                else -> reader.skipName().also { reader.skipValue() }
            }
        }
        reader.endObject()

        return AdPresentation(
            format = format,
            ctaEnabled = ctaEnabled,
            ctaVariant = ctaVariant,
            tapInset = tapInset,
        )
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: AdPresentation?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        value.format?.let { writer.name("format").value(it) }
        value.ctaEnabled?.let { writer.name("cta_enabled").value(it) }
        value.ctaVariant?.let { writer.name("cta_variant").value(it) }
        value.tapInset?.let { writer.name("tap_inset").value(it) }
        writer.endObject()
    }

    private fun readStringOrSkip(reader: JsonReader): String? = when (reader.peek()) {
        JsonReader.Token.STRING -> reader.nextString()
        else -> skipAsNull(reader)
    }

    /**
     * Its Nothing? return type lets it stand in for a value of any nullable type.
     */
    private fun skipAsNull(reader: JsonReader): Nothing? {
        reader.skipValue()
        return null
    }
}
