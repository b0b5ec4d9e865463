/*
 * Reads and writes SdkEventRequest as a JSON object with the keys type, ad_opportunity_id, ad_id
 * and event_data. fromJson collects values in nullable locals while scanning keys in any order,
 * then checks that the required ones arrived before it builds the object. toJson writes all four
 * keys in a fixed order. event_data goes through Moshi's adapter for Any, so that adapter, not
 * this class, decides its concrete shape.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class SdkEventRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SdkEventRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("type", "ad_opportunity_id",
      "ad_id", "event_data")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "adId")

  private val anyAdapter: JsonAdapter<Any> = moshi.adapter(Any::class.java, emptySet(), "eventData")

  /**
   * The capacity 37 is the exact length of GeneratedJsonAdapter(SdkEventRequest).
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("SdkEventRequest").append(')') }

  override fun fromJson(reader: JsonReader): SdkEventRequest {
    var type: String? = null
    var adOpportunityId: String? = null
    var adId: String? = null
    var eventData: Any? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key is read again, and its later value overwrites the earlier one.
      when (reader.selectName(this.options)) {
        -1 -> {
          // Unknown name, skip it and its value.
          reader.skipName()
          reader.skipValue()
        }
        // An explicit JSON null for a required key fails here at once, while a key that never
        // appears is caught only after the loop by missingProperty.
        0 -> type = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        1 -> adOpportunityId = this.stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("adOpportunityId", "ad_opportunity_id", reader)
        // ad_id may be null or absent, and either way adId stays null without an error.
        2 -> adId = this.nullableStringAdapter.fromJson(reader)
        3 -> eventData = this.anyAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("eventData", "event_data", reader)
        else -> {
        }
      }
    }
    reader.endObject()
    return SdkEventRequest(
        type = type ?: throw Util.missingProperty("type", "type", reader),
        adOpportunityId = adOpportunityId ?: throw Util.missingProperty("adOpportunityId",
            "ad_opportunity_id", reader),
        adId = adId,
        eventData = eventData ?: throw Util.missingProperty("eventData", "event_data", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: SdkEventRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    this.stringAdapter.toJson(writer, value_.type)
    writer.name("ad_opportunity_id")
    this.stringAdapter.toJson(writer, value_.adOpportunityId)
    // The name is written even when adId is null; whether that null pair reaches the output
    // follows the writer's serializeNulls setting.
    writer.name("ad_id")
    this.nullableStringAdapter.toJson(writer, value_.adId)
    writer.name("event_data")
    this.anyAdapter.toJson(writer, value_.eventData)
    writer.endObject()
  }
}
