/*
 * Converts UserSignals to and from a JSON object with the keys age, gender, email and phone. Every
 * field accepts null and an absent key leaves it null, so the plain constructor always suffices.
 * toJson writes all four keys in order.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class UserSignalsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<UserSignals>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("age", "gender", "email", "phone")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "age")

    /**
     * Shared by gender, email and phone.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "gender")

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("UserSignals").append(')')
    }

    override fun fromJson(reader: JsonReader): UserSignals {
        var age: Int? = null
        var gender: String? = null
        var email: String? = null
        var phone: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> age = nullableIntAdapter.fromJson(reader)
                1 -> gender = nullableStringAdapter.fromJson(reader)
                2 -> email = nullableStringAdapter.fromJson(reader)
                3 -> phone = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return UserSignals(
            age = age,
            gender = gender,
            email = email,
            phone = phone,
        )
    }

    override fun toJson(writer: JsonWriter, value_: UserSignals?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("age")
        nullableIntAdapter.toJson(writer, value_.age)
        writer.name("gender")
        nullableStringAdapter.toJson(writer, value_.gender)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("phone")
        nullableStringAdapter.toJson(writer, value_.phone)
        writer.endObject()
    }
}
