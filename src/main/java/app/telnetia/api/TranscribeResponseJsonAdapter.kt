/*
 * Reads and writes TranscribeResponse JSON with Moshi. fromJson gathers known keys into locals,
 * skips unknown ones, and records in mask0 which defaultable fields appeared. If all eight
 * appeared, it calls the primary constructor. Otherwise it reflectively calls Kotlin's
 * default-arguments constructor, passing the mask so absent fields take their declared defaults.
 * That constructor is looked up once and cached in constructorRef.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TranscribeResponseJsonAdapter(moshi: Moshi) : JsonAdapter<TranscribeResponse>() {
  /**
   * The position of each name is both its branch number in fromJson and the bit it clears in
   * mask0, so transcript is bit 1 and error is bit 8.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "transcript", "summary",
      "language", "duration_seconds", "credits_charged", "balance_remaining", "transcript_id",
      "error")

  @Volatile
  private var constructorRef: Constructor<TranscribeResponse>? = null

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType, emptySet(), "ok")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "transcript")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "summary")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
      emptySet(), "durationSeconds")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter<Long?>(Long::class.javaObjectType,
      emptySet(), "transcriptId")

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("TranscribeResponse").append(')') }

  public override fun fromJson(reader: JsonReader): TranscribeResponse {
    var ok: Boolean? = null
    var transcript: String? = null
    var summary: String? = null
    var language: String? = null
    var durationSeconds: Int = 0
    var creditsCharged: Int = 0
    var balanceRemaining: Int = 0
    var transcriptId: Long? = null
    var error: String? = null
    // All bits start set, and each defaultable field that is read clears its own bit. ok sits at
    // bit 0, has no default and is never cleared.
    var mask0 = 0xffffffff.toInt()
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
        }
        1 -> {
          transcript = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("transcript",
              "transcript", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // A JSON null is accepted here and still clears bit 2, so an explicit null and an absent
          // key both end as a null summary.
          summary = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          language = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("language",
              "language", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          durationSeconds = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("durationSeconds",
              "duration_seconds", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          creditsCharged = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("creditsCharged",
              "credits_charged", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          balanceRemaining = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("balanceRemaining",
              "balance_remaining", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          transcriptId = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffe01 is the start mask with bits 1 to 8 cleared, meaning every defaultable key was
    // present. The casts below hold because transcript and language clear their bits only after a
    // non-null read. Example: a body with only ok and transcript leaves 0xfffffffd, so the else
    // branch runs.
    if (mask0 == 0xfffffe01.toInt()) {
      return TranscribeResponse(
        ok = ok ?: throw Util.missingProperty("ok", "ok", reader),
        transcript = transcript as String,
        summary = summary,
        language = language as String,
        durationSeconds = durationSeconds,
        creditsCharged = creditsCharged,
        balanceRemaining = balanceRemaining,
        transcriptId = transcriptId,
        error = error,
      )
    } else {
      // This constructor takes the nine fields, an Int mask and a marker. Each set bit makes it
      // use that parameter's declared default, so language becomes "unknown" while bit 3 is still
      // set.
      val localConstructor: Constructor<TranscribeResponse> = this.constructorRef ?:
          TranscribeResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Long::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Where a bit is still set, the null or 0 passed in that slot is replaced by the default.
      return localConstructor.newInstance(
          ok ?: throw Util.missingProperty("ok", "ok", reader),
          transcript,
          summary,
          language,
          durationSeconds,
          creditsCharged,
          balanceRemaining,
          transcriptId,
          error,
          mask0,
          null
      )
    }
  }

  /**
   * Writes all nine keys in declaration order. A null summary, transcript_id or error is handed to
   * the writer as JSON null.
   */
  public override fun toJson(writer: JsonWriter, value_: TranscribeResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("transcript")
    stringAdapter.toJson(writer, value_.transcript)
    writer.name("summary")
    nullableStringAdapter.toJson(writer, value_.summary)
    writer.name("language")
    stringAdapter.toJson(writer, value_.language)
    writer.name("duration_seconds")
    intAdapter.toJson(writer, value_.durationSeconds)
    writer.name("credits_charged")
    intAdapter.toJson(writer, value_.creditsCharged)
    writer.name("balance_remaining")
    intAdapter.toJson(writer, value_.balanceRemaining)
    writer.name("transcript_id")
    nullableLongAdapter.toJson(writer, value_.transcriptId)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
