/*
 * Converts TranscriptDetailResponse to and from a JSON object with Moshi. Parsing matches each key
 * against a fixed name table and keeps each value in a nullable local. The object is built only
 * after the whole JSON object has been consumed, so checks for missing required fields happen
 * once, at the end. Writing emits the keys in the same order as the name table.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TranscriptDetailResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<TranscriptDetailResponse>() {
    /**
     * The position of each name here is the index that selectName returns in fromJson, so
     * reordering this list means renumbering the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "transcript_text",
	"summary_text", "duration_seconds", "language", "credits_charged", "created_at")

    /**
     * Shared by id and createdAt.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(),
	"id")

    /**
     * Shared by name, transcriptText and language.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
	"name")

    /**
     * The only adapter whose null result is kept rather than rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
	emptySet(), "summaryText")

    /**
     * Shared by durationSeconds and creditsCharged.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
	"durationSeconds")

    /**
     * The 46 is only an initial capacity for the builder.
     */
    override fun toString(): String = buildString(46) {
	    append("GeneratedJsonAdapter(").append("TranscriptDetailResponse").append(')')
	}

    override fun fromJson(reader: JsonReader): TranscriptDetailResponse {
	var id: Long? = null
	var name: String? = null
	var transcriptText: String? = null
	var summaryText: String? = null
	var durationSeconds: Int? = null
	var language: String? = null
	var creditsCharged: Int? = null
	var createdAt: Long? = null
	reader.beginObject()
	while (reader.hasNext()) {
	  // selectName gives an index into options, or -1 for a key not listed there.
	  when (reader.selectName(options)) {
	    // An explicit JSON null for a required field throws here at once; a key that never appears
	    // is caught later by missingProperty.
	    0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
	    1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
	    2 -> transcriptText = stringAdapter.fromJson(reader) ?: throw
	        Util.unexpectedNull("transcriptText", "transcript_text", reader)
	    // A null summary is accepted. If a key repeats, its later value overwrites the earlier
	    // one.
	    3 -> summaryText = nullableStringAdapter.fromJson(reader)
	    4 -> durationSeconds = intAdapter.fromJson(reader) ?: throw
	        Util.unexpectedNull("durationSeconds", "duration_seconds", reader)
	    5 -> language = stringAdapter.fromJson(reader) ?: throw
	        Util.unexpectedNull("language", "language", reader)
	    6 -> creditsCharged = intAdapter.fromJson(reader) ?: throw
	        Util.unexpectedNull("creditsCharged", "credits_charged", reader)
	    7 -> createdAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt",
	        "created_at", reader)
	    -1 -> {
	      // Unknown name, skip it.
	      reader.skipName()
	      // Skipping both the name and the value keeps the reader aligned, so unknown keys are
	      // tolerated.
	      reader.skipValue()
	    }
	  }
	}
	reader.endObject()
	// Required fields are checked in argument order. For example, {"id":1} passes the id check and
	// then fails on name. An absent summary simply stays null.
	return TranscriptDetailResponse(
	  id = id ?: throw Util.missingProperty("id", "id", reader),
	  name = name ?: throw Util.missingProperty("name", "name", reader),
	  transcriptText = transcriptText ?: throw Util.missingProperty("transcriptText",
	      "transcript_text", reader),
	  summaryText = summaryText,
	  durationSeconds = durationSeconds ?: throw Util.missingProperty("durationSeconds",
	      "duration_seconds", reader),
	  language = language ?: throw Util.missingProperty("language", "language", reader),
	  creditsCharged = creditsCharged ?: throw Util.missingProperty("creditsCharged",
	      "credits_charged", reader),
	  createdAt = createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
	)
    }

    override fun toJson(writer: JsonWriter, value_: TranscriptDetailResponse?) {
	// This adapter rejects null outright; callers that need null must use the nullSafe wrapper.
	if (value_ == null) {
	  throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
	}
	writer.beginObject()
	writer.name("id")
	longAdapter.toJson(writer, value_.id)
	writer.name("name")
	stringAdapter.toJson(writer, value_.name)
	writer.name("transcript_text")
	stringAdapter.toJson(writer, value_.transcriptText)
	writer.name("summary_text")
	nullableStringAdapter.toJson(writer, value_.summaryText)
	writer.name("duration_seconds")
	intAdapter.toJson(writer, value_.durationSeconds)
	writer.name("language")
	stringAdapter.toJson(writer, value_.language)
	writer.name("credits_charged")
	intAdapter.toJson(writer, value_.creditsCharged)
	writer.name("created_at")
	longAdapter.toJson(writer, value_.createdAt)
	writer.endObject()
    }
}
