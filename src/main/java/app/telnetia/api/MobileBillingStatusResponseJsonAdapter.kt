package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Maps MobileBillingStatusResponse to and from snake_case JSON keys; absent keys fall back to the
 * data class defaults.
 */
class MobileBillingStatusResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<MobileBillingStatusResponse>() {
  /**
   * Order must match the when branches 0 to 11 and the mask bits, since selectName returns the
   * matching index.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "sub_active", "sub_plan",
      "sub_balance", "sub_end_time", "pack_balance", "total_balance", "daily_cap", "daily_used",
      "daily_remaining", "feature_costs", "preview_1min_cost")

  /**
   * One adapter per type is shared by every field of that type.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "subPlan")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "subBalance")

  private val featureCostsAdapter: JsonAdapter<FeatureCosts> = moshi.adapter(FeatureCosts::class.java,
      emptySet(), "featureCosts")

  /**
   * Caches the defaults constructor; a concurrent first parse may look it up twice, which is
   * harmless.
   */
  @Volatile
  private var constructorRef: Constructor<MobileBillingStatusResponse>? = null

  /**
   * Capacity 49 is the exact length: 21 + 27 + 1 characters.
   */
  override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("MobileBillingStatusResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): MobileBillingStatusResponse {
    // These starting values are placeholders; for absent fields the constructor defaults win, so
    // dailyCap never ends up 0 from here.
    var ok: Boolean? = false
    var subActive: Boolean? = false
    var subPlan: String? = null
    var subBalance: Int? = 0
    var subEndTime: String? = null
    var packBalance: Int? = 0
    var totalBalance: Int? = 0
    var dailyCap: Int? = 0
    var dailyUsed: Int? = 0
    var dailyRemaining: Int? = 0
    var featureCosts: FeatureCosts? = null
    var preview1minCost: Int? = 0
    // All bits start set; each field read clears its own bit, and a set bit means use the default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key is read again and its later value overwrites the earlier one.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skips the whole value, including nested objects and arrays.
          reader.skipValue()
        }
        0 -> {
          // JSON null for a non-null field throws rather than falling back to the default.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          // $mask is inverted, so we want to unset the bit corresponding to the field index we're
          // setting
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          subActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subActive",
              "sub_active", reader)
          // $mask is inverted, so we want to unset the bit corresponding to the field index we're
          // setting
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          // Null is accepted here and still clears the bit, so an explicit null replaces the
          // default.
          subPlan = nullableStringAdapter.fromJson(reader)
          // $mask is inverted, so we want to unset the bit corresponding to the field index we're
          // setting
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          subBalance = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subBalance",
              "sub_balance", reader)
          // $mask is inverted, so we want to unset the bit corresponding to the field index we're
          // setting
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          subEndTime = nullableStringAdapter.fromJson(reader)
          // $mask is inverted, so we want to unset the bit corresponding to the field index we're
          // setting
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          packBalance = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("packBalance",
              "pack_balance", reader)
          // $mask is inverted, so we want to unset the bit corresponding to the field index we're
          // setting
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          totalBalance = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalBalance",
              "total_balance", reader)
          // $mask is inverted, so we want to unset the bit corresponding to the field index we're
          // setting
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          dailyCap = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dailyCap",
              "daily_cap", reader)
          // $mask is inverted, so we want to unset the bit corresponding to the field index we're
          // setting
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          dailyUsed = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dailyUsed",
              "daily_used", reader)
          // $mask is inverted, so we want to unset the bit corresponding to the field index we're
          // setting
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          dailyRemaining = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dailyRemaining",
              "daily_remaining", reader)
          // $mask is inverted, so we want to unset the bit corresponding to the field index we're
          // setting
          mask0 = mask0 and 0x200.inv()
        }
        10 -> {
          featureCosts = featureCostsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("featureCosts",
              "feature_costs", reader)
          // $mask is inverted, so we want to unset the bit corresponding to the field index we're
          // setting
          mask0 = mask0 and 0x400.inv()
        }
        11 -> {
          preview1minCost = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("preview1minCost",
              "preview_1min_cost", reader)
          // $mask is inverted, so we want to unset the bit corresponding to the field index we're
          // setting
          mask0 = mask0 and 0x800.inv()
        }
      }
    }
    reader.endObject()
    // Low 12 bits all clear means every field was present; if only "ok" is missing, mask0 ends as
    // 0xfffff001 and the defaults path runs.
    if (mask0 == 0xfffff000.toInt()) {
      // Every field was read, invoke the constructor directly.
      @Suppress("UNCHECKED_CAST")
      return MobileBillingStatusResponse(
        ok = ok!!,
        subActive = subActive!!,
        subPlan = subPlan,
        subBalance = subBalance!!,
        subEndTime = subEndTime,
        packBalance = packBalance!!,
        totalBalance = totalBalance!!,
        dailyCap = dailyCap!!,
        dailyUsed = dailyUsed!!,
        dailyRemaining = dailyRemaining!!,
        featureCosts = featureCosts!!,
        preview1minCost = preview1minCost!!,
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<MobileBillingStatusResponse> = this.constructorRef ?:
          MobileBillingStatusResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
          String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          FeatureCosts::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Arguments are the twelve fields in declaration order, then the mask selecting defaults,
      // then null for the marker parameter.
      return localConstructor.newInstance(
      ok,
      subActive,
      subPlan,
      subBalance,
      subEndTime,
      packBalance,
      totalBalance,
      dailyCap,
      dailyUsed,
      dailyRemaining,
      featureCosts,
      preview1minCost,
      mask0,
      null
      )
    }
  }

  /**
   * Always writes all twelve keys in the same order as the options list.
   */
  override fun toJson(writer: JsonWriter, value_: MobileBillingStatusResponse?) {
    // A null top-level value is rejected here, not written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("sub_active")
    booleanAdapter.toJson(writer, value_.subActive)
    writer.name("sub_plan")
    nullableStringAdapter.toJson(writer, value_.subPlan)
    writer.name("sub_balance")
    intAdapter.toJson(writer, value_.subBalance)
    writer.name("sub_end_time")
    nullableStringAdapter.toJson(writer, value_.subEndTime)
    writer.name("pack_balance")
    intAdapter.toJson(writer, value_.packBalance)
    writer.name("total_balance")
    intAdapter.toJson(writer, value_.totalBalance)
    writer.name("daily_cap")
    intAdapter.toJson(writer, value_.dailyCap)
    writer.name("daily_used")
    intAdapter.toJson(writer, value_.dailyUsed)
    writer.name("daily_remaining")
    intAdapter.toJson(writer, value_.dailyRemaining)
    writer.name("feature_costs")
    featureCostsAdapter.toJson(writer, value_.featureCosts)
    writer.name("preview_1min_cost")
    intAdapter.toJson(writer, value_.preview1minCost)
    writer.endObject()
  }
}
