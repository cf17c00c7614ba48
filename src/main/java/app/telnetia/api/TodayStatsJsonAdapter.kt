/*
 * Moshi adapter between TodayStats and a JSON object holding integer "transcripts" and "minutes".
 * fromJson gathers each key into a nullable local in any order and skips unknown keys. Only after
 * the closing brace does it check that both keys were seen. toJson writes both keys in a fixed
 * order, and one Int adapter from the Moshi instance serves both fields.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TodayStatsJsonAdapter(moshi: Moshi) : JsonAdapter<TodayStats>() {
  /**
   * The index of each name here is the branch number selectName returns in fromJson, so reordering
   * the list would swap the fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("transcripts", "minutes")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
      emptySet(), "transcripts")

  public override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("TodayStats").append(')') }

  public override fun fromJson(reader: JsonReader): TodayStats {
    var transcripts: Int? = null
    var minutes: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          transcripts = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("transcripts",
              "transcripts", reader)
        }
        1 -> {
          minutes = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("minutes", "minutes",
              reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // selectName leaves an unmatched name unread, so the name is skipped before its value.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An absent key throws missingProperty here, while an explicit JSON null already threw
    // unexpectedNull when it was read.
    return TodayStats(
      transcripts = transcripts ?: throw Util.missingProperty("transcripts", "transcripts", reader),
      minutes = minutes ?: throw Util.missingProperty("minutes", "minutes", reader),
    )
  }

  public override fun toJson(writer: JsonWriter, value_: TodayStats?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("transcripts")
    intAdapter.toJson(writer, value_.transcripts)
    writer.name("minutes")
    intAdapter.toJson(writer, value_.minutes)
    writer.endObject()
  }
}
