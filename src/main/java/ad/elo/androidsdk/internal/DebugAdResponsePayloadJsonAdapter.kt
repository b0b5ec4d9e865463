/*
 * Converts DebugAdResponsePayload to and from a JSON object keyed request_id, ecpm and ad. Reading
 * matches each key against a fixed options table and hands its value to a delegate adapter from
 * Moshi. A bit mask tracks which defaulted properties were read, and it decides between the plain
 * constructor and a cached reflective call to Kotlin's default-argument constructor. Writing emits
 * all three keys in a fixed order.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

internal class DebugAdResponsePayloadJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DebugAdResponsePayload>() {
    /**
     * Index order here must match the when branches in fromJson: 0 is request_id, 1 is ecpm and 2
     * is ad.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("request_id", "ecpm", "ad")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "requestId")

    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter<Double?>(Double::class.javaObjectType,
        emptySet(), "ecpm")

    private val nullableAdCreativeAdapter: JsonAdapter<AdCreative?> =
        moshi.adapter<AdCreative?>(AdCreative::class.java, emptySet(), "ad")

    /**
     * Looked up on the first read that lacks ecpm or ad, then reused; Volatile makes the cached
     * reference visible across threads, and a race only repeats an equivalent lookup.
     */
    @Volatile
    private var constructorRef: Constructor<DebugAdResponsePayload>? = null

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("DebugAdResponsePayload").append(')')
    }

    override fun fromJson(reader: JsonReader): DebugAdResponsePayload {
        var requestId: String? = null
        var ecpm: Double? = null
        var ad: AdCreative? = null
        // Starts with every bit set, meaning use the default; bit 1 is cleared when ecpm is read
        // and bit 2 when ad is read, matching those parameters' positions in the constructor.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for request_id throws here, while an absent key only
                    // throws after the object ends.
                    requestId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("requestId",
                        "request_id", reader)
                }
                1 -> {
                    // An explicit null still clears the bit, so ecpm stays null rather than taking
                    // its default.
                    ecpm = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    ad = nullableAdCreativeAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // Reading both keys clears bits 1 and 2 of -1, giving 0xfffffff9; if only ecpm is present
        // the mask stays 0xfffffffd and the reflective path runs.
        if (mask0 == 0xfffffff9.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return DebugAdResponsePayload(
                requestId = requestId ?: throw Util.missingProperty("requestId", "request_id", reader),
                ecpm = ecpm,
                ad = ad
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor, which eventually calls the above
            @Suppress("UNCHECKED_CAST", "RedundantSuppression", "DEPRECATION")
            val localConstructor: Constructor<DebugAdResponsePayload> = this.constructorRef ?:
                DebugAdResponsePayload::class.java.getDeclaredConstructor(String::class.java,
                    Double::class.javaObjectType, AdCreative::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // Set mask bits tell the default-argument constructor which arguments to replace with
            // defaults; the trailing null fills the marker parameter slot.
            return localConstructor.newInstance(
                requestId ?: throw Util.missingProperty("requestId", "request_id", reader),
                ecpm,
                ad,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: DebugAdResponsePayload?) {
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
