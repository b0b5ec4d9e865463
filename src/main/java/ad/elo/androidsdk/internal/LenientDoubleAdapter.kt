/*
 * Reads a JSON value as a Double without ever failing on a wrong type: a number is read as is, a
 * string is parsed, and anything else is consumed and yields null.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonReader

/** Lenient Double reader used for loosely typed presentation values such as tap_inset. */
internal object LenientDoubleAdapter {
    /**
     * A string that does not parse as a double, such as "wide", gives null. Every branch consumes
     * exactly one value, so the reader stays positioned for the next key.
     */
    fun fromJson(reader: JsonReader): Double? = when (reader.peek()) {
        JsonReader.Token.NUMBER -> reader.nextDouble()
        JsonReader.Token.STRING -> reader.nextString().toDoubleOrNull()
        else -> {
            reader.skipValue()
            null
        }
    }
}
