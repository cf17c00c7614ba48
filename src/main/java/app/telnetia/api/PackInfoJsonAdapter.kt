/*
 * Converts PackInfo to and from a JSON object whose five keys are all required. fromJson reads
 * them in any order into nullable locals and skips unknown keys, building PackInfo only if every
 * key was seen. An explicit null fails at once with unexpectedNull, while an absent key fails
 * after the object closes with missingProperty. toJson writes the five keys in a fixed order,
 * using price_inr for priceInr.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PackInfoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PackInfo>() {
  /**
   * Positions 0 to 4 here are the values selectName yields for the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "credits",
      "price_inr", "tier")

  /**
   * The primitive int adapter is shared by id, credits and price_inr.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("PackInfo").append(')')
    }

  override fun fromJson(reader: JsonReader): PackInfo {
    var id: Int? = null
    var name: String? = null
    var credits: Int? = null
    var priceInr: Int? = null
    var tier: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A repeated key simply overwrites the earlier value, since no duplicate check is made.
        0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        2 -> credits = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("credits", "credits",
            reader)
        3 -> priceInr = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("priceInr",
            "price_inr", reader)
        4 -> tier = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tier", "tier",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With no defaults, each missing key is reported here; for example, an object without tier
    // throws for tier even if the other four were read.
    return PackInfo(
      id = id ?: throw Util.missingProperty("id", "id", reader),
      name = name ?: throw Util.missingProperty("name", "name", reader),
      credits = credits ?: throw Util.missingProperty("credits", "credits", reader),
      priceInr = priceInr ?: throw Util.missingProperty("priceInr", "price_inr", reader),
      tier = tier ?: throw Util.missingProperty("tier", "tier", reader),
    )
  }

  override fun toJson(writer: JsonWriter, value_: PackInfo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("credits")
    intAdapter.toJson(writer, value_.credits)
    writer.name("price_inr")
    intAdapter.toJson(writer, value_.priceInr)
    writer.name("tier")
    stringAdapter.toJson(writer, value_.tier)
    writer.endObject()
  }
}
