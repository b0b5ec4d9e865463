/*
 * Reads and writes AdPresentation through Moshi as a JSON object with four optional snake_case
 * keys. fromJson matches each name against a fixed options table and decodes the value with a
 * shared nullable adapter. It also records in a bitmask which keys appeared. If every key was seen
 * it calls the plain constructor; otherwise it uses reflection to call Kotlin's defaults-taking
 * constructor, so absent properties get their declared defaults. toJson writes the same four keys
 * in a fixed order.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class AdPresentationJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AdPresentation>() {
    /**
     * Order matters here, because selectName returns the index in this list and the when branches
     * in fromJson depend on it.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("format", "cta_enabled", "cta_variant", "tap_inset")

    /**
     * This adapter is shared by format and ctaVariant.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "format",
        )

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(
            Boolean::class.javaObjectType,
            emptySet(),
            "ctaEnabled",
        )

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(
            Double::class.javaObjectType,
            emptySet(),
            "tapInset",
        )

    /**
     * The constructor is looked up on first need and then cached. The field is volatile so other
     * threads see the stored reference, and two racing threads would at worst each look up the
     * same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<AdPresentation>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("AdPresentation").append(')')
    }

    override fun fromJson(reader: JsonReader): AdPresentation {
        var format: String? = null
        var ctaEnabled: Boolean? = null
        var ctaVariant: String? = null
        var tapInset: Double? = null
        // All bits start set, and reading a key clears that key's bit (format is bit 0 through
        // tapInset at bit 3), even when the JSON value is null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed together with their values, so parsing continues
                    // past them.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    format = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }

                1 -> {
                    ctaEnabled = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }

                2 -> {
                    ctaVariant = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }

                3 -> {
                    tapInset = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // All four low bits are cleared only when every key was present, so no defaults are
        // needed.
        if (mask0 == 0xfffffff0.toInt()) {
            return AdPresentation(
                format = format,
                ctaEnabled = ctaEnabled,
                ctaVariant = ctaVariant,
                tapInset = tapInset,
            )
        }
        // Example: a body containing only format leaves mask0 at 0xfffffffe. That sends parsing
        // down this path, and the set bits 1 to 3 tell the constructor to default ctaEnabled,
        // ctaVariant and tapInset.
        val localConstructor = constructorRef ?: AdPresentation::class.java
            .getDeclaredConstructor(
                String::class.java,
                Boolean::class.javaObjectType,
                String::class.java,
                Double::class.javaObjectType,
                Int::class.javaPrimitiveType!!,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also {
                constructorRef = it
            }
        return localConstructor.newInstance(
            format,
            ctaEnabled,
            ctaVariant,
            tapInset,
            mask0,
            null,
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value_: AdPresentation?,
    ) {
        if (value_ == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.",
            )
        }

        writer.beginObject()
        writer.name("format")
        nullableStringAdapter.toJson(writer, value_.format)
        writer.name("cta_enabled")
        nullableBooleanAdapter.toJson(writer, value_.ctaEnabled)
        writer.name("cta_variant")
        nullableStringAdapter.toJson(writer, value_.ctaVariant)
        writer.name("tap_inset")
        nullableDoubleAdapter.toJson(writer, value_.tapInset)
        writer.endObject()
    }
}
