package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Reads and writes DecisionMakerAssessment as JSON under the names is_decision_maker and evidence.
 * fromJson records the fields it saw in a bit mask and builds the value directly when both fields
 * are present. When either field is missing, it uses a cached reflective constructor so the data
 * class defaults fill the gaps. toJson always writes both fields.
 */
class DecisionMakerAssessmentJsonAdapter(moshi: Moshi) : JsonAdapter<DecisionMakerAssessment>() {
  private val options: JsonReader.Options = JsonReader.Options.of("is_decision_maker", "evidence")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isDecisionMaker")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "evidence")

  @Volatile
  private var constructorRef: Constructor<DecisionMakerAssessment>? = null

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("DecisionMakerAssessment").append(')')
      }

  override fun fromJson(reader: JsonReader): DecisionMakerAssessment {
    // Starts as false rather than null, so the primitive Boolean constructor parameter still gets
    // a value when the key is missing.
    var isDecisionMaker: Boolean? = false
    var evidence: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A present key holding JSON null throws rather than falling back to false.
          isDecisionMaker = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isDecisionMaker",
              "is_decision_maker", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          evidence = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("evidence",
              "evidence", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both bits must be cleared; with only is_decision_maker present the mask is 0xfffffffe, so
    // bit 1 makes evidence default to an empty string.
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set
      return DecisionMakerAssessment(
          isDecisionMaker = isDecisionMaker!!,
          evidence = evidence!!
      )
    }
    // Looks up the default-argument constructor: the two field types, then the Int mask and
    // Moshi's marker type, cached for later calls.
    val localConstructor: Constructor<DecisionMakerAssessment> = constructorRef ?:
        DecisionMakerAssessment::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { constructorRef = it }
    return localConstructor.newInstance(
        isDecisionMaker,
        evidence,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: DecisionMakerAssessment?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Fields are written even when they equal their defaults, such as false or an empty evidence
    // string.
    writer.name("is_decision_maker")
    booleanAdapter.toJson(writer, value_.isDecisionMaker)
    writer.name("evidence")
    stringAdapter.toJson(writer, value_.evidence)
    writer.endObject()
  }
}
