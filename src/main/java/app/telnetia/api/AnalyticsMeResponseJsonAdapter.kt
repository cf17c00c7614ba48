/*
 * Converts AnalyticsMeResponse to and from a JSON object with Moshi, using one adapter each for
 * the Long, Int, Double and String-to-Int map field types. fromJson reads names in any order and
 * decodes the seven known keys, rejecting JSON nulls and skipping any unknown keys. Each key read
 * clears one bit of a mask. A fully cleared low seven bits calls the constructor directly;
 * otherwise a cached reflective defaults constructor receives the mask and supplies missing
 * fields. toJson always writes every field in declaration order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class AnalyticsMeResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AnalyticsMeResponse>() {
  /**
   * selectName returns an index into this list, 0 for user_id through 6 for credits_balance, and
   * each when branch below is tied to that index.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "total_jobs", "by_status",
      "succeeded_jobs", "success_rate_pct", "credits_used", "credits_balance")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "userId")

  /**
   * A single adapter serves totalJobs, succeededJobs, creditsUsed and creditsBalance.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "totalJobs")

  private val mapOfStringIntAdapter: JsonAdapter<Map<String, Int>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Int::class.javaObjectType), emptySet(), "byStatus")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
      emptySet(), "successRatePct")

  @Volatile
  private var constructorRef: Constructor<AnalyticsMeResponse>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("AnalyticsMeResponse").append(')') }

  override fun fromJson(reader: JsonReader): AnalyticsMeResponse {
    // These starting values are placeholders; byStatus is null until read, and the zeros reach the
    // constructor directly only when every key was present.
    var userId: Long? = 0L
    var totalJobs: Int? = 0
    var byStatus: Map<String, Int>? = null
    var succeededJobs: Int? = 0
    var successRatePct: Double? = 0.0
    var creditsUsed: Int? = 0
    var creditsBalance: Int? = 0
    // Every bit starts set. Branch i clears bit 1 shl i, so 0x1 is userId and 0x40 is
    // creditsBalance.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for any known key throws with both the property and JSON names, rather
          // than using the default.
          userId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id",
              reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          totalJobs = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalJobs",
              "total_jobs", reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          byStatus = mapOfStringIntAdapter.fromJson(reader) ?: throw Util.unexpectedNull("byStatus",
              "by_status", reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          succeededJobs = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("succeededJobs",
              "succeeded_jobs", reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          successRatePct = doubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("successRatePct", "success_rate_pct", reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          creditsUsed = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("creditsUsed",
              "credits_used", reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          creditsBalance = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("creditsBalance", "credits_balance", reader)
          mask0 = mask0 and 0x40.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff80 is -1 with the low seven bits cleared, so it holds only when all seven keys were
    // read. For example, JSON lacking credits_balance leaves bit 0x40 set, giving 0xffffffc0 and
    // the reflective branch.
    if (mask0 == 0xffffff80.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return AnalyticsMeResponse(
          userId = userId!!,
          totalJobs = totalJobs!!,
          byStatus = byStatus!!,
          succeededJobs = succeededJobs!!,
          successRatePct = successRatePct!!,
          creditsUsed = creditsUsed!!,
          creditsBalance = creditsBalance!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<AnalyticsMeResponse> = this.constructorRef ?:
          AnalyticsMeResponse::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Map::class.java, Int::class.javaPrimitiveType,
          Double::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Arguments follow the declared parameter order, then mask0 in the extra Int slot and a null
      // marker, matching the looked-up signature. Set bits replace the placeholders with the
      // declared defaults.
      return localConstructor.newInstance(userId, totalJobs, byStatus, succeededJobs,
          successRatePct, creditsUsed, creditsBalance, mask0, null)
    }
  }

  /**
   * A null value throws; wrapping this adapter with nullSafe() is needed to write JSON null.
   */
  override fun toJson(writer: JsonWriter, `value`: AnalyticsMeResponse?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Fields equal to their defaults are still written, so the output always carries all seven
    // keys.
    writer.beginObject()
    writer.name("user_id")
    longAdapter.toJson(writer, `value`.userId)
    writer.name("total_jobs")
    intAdapter.toJson(writer, `value`.totalJobs)
    writer.name("by_status")
    mapOfStringIntAdapter.toJson(writer, `value`.byStatus)
    writer.name("succeeded_jobs")
    intAdapter.toJson(writer, `value`.succeededJobs)
    writer.name("success_rate_pct")
    doubleAdapter.toJson(writer, `value`.successRatePct)
    writer.name("credits_used")
    intAdapter.toJson(writer, `value`.creditsUsed)
    writer.name("credits_balance")
    intAdapter.toJson(writer, `value`.creditsBalance)
    writer.endObject()
  }
}
