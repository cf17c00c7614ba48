/*
 * Converts HomeV2Stats to and from a JSON object with the keys total_calls_7d, delta_pct_vs_prev
 * and sparkline_7d. fromJson tracks the keys it reads in a bitmask. If any key is missing, it
 * calls the cached default-argument constructor so the data class defaults apply. toJson always
 * writes all three keys.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class HomeV2StatsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<HomeV2Stats>() {
  private val options: JsonReader.Options = JsonReader.Options.of("total_calls_7d",
      "delta_pct_vs_prev", "sparkline_7d")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "totalCalls7d")

  /**
   * The element type is the boxed Integer because a generic type argument cannot be primitive.
   */
  private val listOfIntAdapter: JsonAdapter<List<Int>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
      emptySet(), "sparkline7d")

  @Volatile
  private var constructorRef: Constructor<HomeV2Stats>? = null

  /**
   * 33 is 21 characters for the prefix, 11 for the type name and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("HomeV2Stats").append(')') }

  override fun fromJson(reader: JsonReader): HomeV2Stats {
    // The ints start at 0, not null, because the reflective call below unboxes them into primitive
    // int parameters, where null would fail; the constructor ignores these values for any bit left
    // set.
    var totalCalls7d: Int? = 0
    var deltaPctVsPrev: Int? = 0
    var sparkline7d: List<Int>? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          totalCalls7d = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalCalls7d",
              "total_calls_7d", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          deltaPctVsPrev = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deltaPctVsPrev",
              "delta_pct_vs_prev", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          sparkline7d = listOfIntAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sparkline7d",
              "sparkline_7d", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 means bits 0 to 2 were all cleared, so the !! checks cannot fail.
    if (mask0 == 0xfffffff8.toInt()) {
      // All parameters present
      return HomeV2Stats(
        totalCalls7d = totalCalls7d!!,
        deltaPctVsPrev = deltaPctVsPrev!!,
        sparkline7d = sparkline7d!!
      )
    } else {
      // Example: an object with only total_calls_7d leaves mask0 at 0xfffffffe, so bits 1 and 2
      // make deltaPctVsPrev 0 and sparkline7d an empty list.
      val localConstructor: Constructor<HomeV2Stats> = this.constructorRef ?:
          HomeV2Stats::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          totalCalls7d,
          deltaPctVsPrev,
          sparkline7d,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: HomeV2Stats?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("total_calls_7d")
    intAdapter.toJson(writer, value.totalCalls7d)
    writer.name("delta_pct_vs_prev")
    intAdapter.toJson(writer, value.deltaPctVsPrev)
    writer.name("sparkline_7d")
    listOfIntAdapter.toJson(writer, value.sparkline7d)
    writer.endObject()
  }
}
