/*
 * Converts an AdCreative to and from a JSON object through Moshi's streaming reader and writer.
 * fromJson matches each key against a fixed options table, reads its value into a local with the
 * adapter for that property's type, and clears one mask bit for every optional key it meets. Once
 * the object ends, it builds the result through the primary constructor when every optional key
 * was seen. Otherwise it uses the default-argument constructor, which it finds by reflection once
 * and then caches. toJson writes every property back under the same keys.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JsonAdapter for [AdCreative].
 */
internal class AdCreativeJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AdCreative>() {
    /**
     * Each name's position is the index selectName returns, the when branch that handles it, the
     * bit cleared in mask0, and the constructor parameter it fills, so names cannot be reordered
     * or inserted without changing all of these together.
     */
    private val options: JsonReader.Options =
        JsonReader.Options
            .of(
                "ad_id",
                "source",
                "offer_type",
                "format",
                "title",
                "description",
                "image_url",
                "cta_text",
                "presentation",
                "click_url",
                "click_trackers",
                "render_url",
                "impression_url",
                "adm",
            )
    /**
     * Moshi's built-in String adapter returns null for a JSON null, which is why each required
     * field read with it is followed by an elvis throw.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "source")
    private val nullableOfferTypeAdapter: JsonAdapter<OfferType?> =
        moshi.adapter(OfferType::class.java, emptySet(), "offerType")
    private val nullableAdPresentationAdapter: JsonAdapter<AdPresentation?> =
        moshi.adapter(AdPresentation::class.java, emptySet(), "presentation")
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                String::class.java,
            ),
            emptySet(),
            "clickTrackers",
        )

    @Volatile
    private var constructorRef: Constructor<AdCreative>? = null

    override fun toString(): String = "GeneratedJsonAdapter(AdCreative)"

    /**
     * Reads one JSON object whose keys may come in any order. A repeated key keeps its last value,
     * and a null or absent required key throws a JsonDataException naming both the Kotlin property
     * and the JSON key.
     */
    override fun fromJson(reader: JsonReader): AdCreative {
        var id: String? = null
        var source: String? = null
        var offerType: OfferType? = null
        var format: String? = null
        var title: String? = null
        var description: String? = null
        var imageUrl: String? = null
        var ctaText: String? = null
        var presentation: AdPresentation? = null
        var clickUrl: String? = null
        var clickTrackers: List<String>? = null
        var renderUrl: String? = null
        var impressionUrl: String? = null
        var adm: String? = null
        // Starts as -1 with all 32 bits set; each optional key clears the bit at its parameter
        // position, so a bit still set later means that argument takes its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // A JSON null here fails at once, before the rest of the object is read, whereas
                // an absent key is caught only when the object is built.
                0 ->
                    id =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("id", "ad_id", reader)
                1 -> {
                    source = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even for an explicit JSON null, so a present null and an
                    // absent key both end as null but can take different constructor paths.
                    mask0 = mask0 and (0x00000002.inv())
                }
                2 -> {
                    offerType = nullableOfferTypeAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000004.inv())
                }
                3 -> {
                    format = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000008.inv())
                }
                4 ->
                    title =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("title", "title", reader)
                5 -> {
                    description = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000020.inv())
                }
                6 -> {
                    imageUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000040.inv())
                }
                7 -> {
                    ctaText = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000080.inv())
                }
                8 -> {
                    presentation = nullableAdPresentationAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000100.inv())
                }
                9 ->
                    clickUrl =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "clickUrl",
                                "click_url",
                                reader,
                            )
                10 -> {
                    clickTrackers = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000400.inv())
                }
                11 ->
                    renderUrl =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "renderUrl",
                                "render_url",
                                reader,
                            )
                12 ->
                    impressionUrl =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "impressionUrl",
                                "impression_url",
                                reader,
                            )
                13 -> {
                    adm = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00002000.inv())
                }
                -1 -> {
                    // selectName leaves an unmatched name unconsumed, so both the name and its
                    // value must be skipped to reach the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All optional properties were present: no defaults needed, call the primary constructor.
        if (mask0 == 0xFFFFDA11.toInt()) {
            // The compared constant is -1 with the nine optional bits 0x2, 0x4, 0x8, 0x20, 0x40,
            // 0x80, 0x100, 0x400 and 0x2000 (together 0x25EE) cleared, giving 0xFFFFDA11; the five
            // required bits stay set either way.
            return AdCreative(
                id = id ?: throw Util.missingProperty("id", "ad_id", reader),
                source = source,
                offerType = offerType,
                format = format,
                title = title ?: throw Util.missingProperty("title", "title", reader),
                description = description,
                imageUrl = imageUrl,
                ctaText = ctaText,
                presentation = presentation,
                clickUrl = clickUrl ?: throw Util.missingProperty("clickUrl", "click_url", reader),
                clickTrackers = clickTrackers,
                renderUrl = renderUrl ?: throw Util.missingProperty("renderUrl", "render_url", reader),
                impressionUrl = impressionUrl ?: throw Util.missingProperty("impressionUrl", "impression_url", reader),
                adm = adm,
            )
        } else {
            // Reached when any optional key was absent: with only "adm" missing, bit 0x2000 stays
            // set and mask0 is 0xFFFFFA11. The lookup asks for the fourteen property types
            // followed by an int mask and the marker class, the signature Kotlin gives a
            // constructor with default arguments.
            val localConstructor: Constructor<AdCreative> =
                this.constructorRef ?: AdCreative::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    OfferType::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    AdPresentation::class.java,
                    String::class.java,
                    List::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            // Each set bit makes the constructor ignore the argument at that position and use its
            // declared default, null for every optional property here, and the trailing null fills
            // the marker slot. Required values are checked first, so a missing one throws before
            // it can reach the constructor.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "ad_id", reader),
                source,
                offerType,
                format,
                title ?: throw Util.missingProperty("title", "title", reader),
                description,
                imageUrl,
                ctaText,
                presentation,
                clickUrl ?: throw Util.missingProperty("clickUrl", "click_url", reader),
                clickTrackers,
                renderUrl ?: throw Util.missingProperty("renderUrl", "render_url", reader),
                impressionUrl ?: throw Util.missingProperty("impressionUrl", "impression_url", reader),
                adm,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value: AdCreative?,
    ) {
        // Only a present AdCreative can be written as an object; handling a null value is left to
        // a nullSafe wrapper.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written in options order, including optional ones whose value is null; the
        // nullable adapters then emit a JSON null, which the writer keeps or drops according to
        // its serializeNulls setting.
        writer.beginObject()
        writer.name("ad_id")
        stringAdapter.toJson(writer, value.id)
        writer.name("source")
        nullableStringAdapter.toJson(writer, value.source)
        writer.name("offer_type")
        nullableOfferTypeAdapter.toJson(writer, value.offerType)
        writer.name("format")
        nullableStringAdapter.toJson(writer, value.format)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value.description)
        writer.name("image_url")
        nullableStringAdapter.toJson(writer, value.imageUrl)
        writer.name("cta_text")
        nullableStringAdapter.toJson(writer, value.ctaText)
        writer.name("presentation")
        nullableAdPresentationAdapter.toJson(writer, value.presentation)
        writer.name("click_url")
        stringAdapter.toJson(writer, value.clickUrl)
        writer.name("click_trackers")
        nullableListOfStringAdapter.toJson(writer, value.clickTrackers)
        writer.name("render_url")
        stringAdapter.toJson(writer, value.renderUrl)
        writer.name("impression_url")
        stringAdapter.toJson(writer, value.impressionUrl)
        writer.name("adm")
        nullableStringAdapter.toJson(writer, value.adm)
        writer.endObject()
    }
}
