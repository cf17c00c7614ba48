/*
 * Converts HomeV2Response to and from a JSON object with the keys greeting, name, stats and
 * recent_calls, passing each value to an adapter taken from the given Moshi instance. fromJson
 * accepts the keys in any order, skips unknown keys, and records each key it reads in a bitmask.
 * That mask decides between the plain constructor and a default-argument constructor found by
 * reflection and cached in constructorRef.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class HomeV2ResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<HomeV2Response>() {
  /**
   * selectName returns a key's index in this list, so this order must match the when branches 0 to
   * 3 in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("greeting", "name", "stats",
      "recent_calls")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "greeting")

  private val homeV2StatsAdapter: JsonAdapter<HomeV2Stats> =
      moshi.adapter(HomeV2Stats::class.java, emptySet(), "stats")

  private val listOfHomeV2RecentCallAdapter: JsonAdapter<List<HomeV2RecentCall>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, HomeV2RecentCall::class.java),
      emptySet(), "recentCalls")

  @Volatile
  private var constructorRef: Constructor<HomeV2Response>? = null

  /**
   * A capacity of 36 is the exact length: 21 characters for the prefix, 14 for the type name and 1
   * for the parenthesis.
   */
  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("HomeV2Response").append(')') }

  override fun fromJson(reader: JsonReader): HomeV2Response {
    var greeting: String? = null
    var name: String? = null
    var stats: HomeV2Stats? = null
    var recentCalls: List<HomeV2RecentCall>? = null
    // Every bit starts set, and reading key i clears bit i, so any bit still set marks a key that
    // never appeared.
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
          // A JSON null for this non-null property throws instead of being stored.
          greeting = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("greeting",
              "greeting", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          stats = homeV2StatsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stats", "stats",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          recentCalls = listOfHomeV2RecentCallAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("recentCalls", "recent_calls", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
      }
    }
    reader.endObject()
    // 0xfffffff0 is -1 with bits 0 to 3 cleared, so all four keys were read and none of the casts
    // can meet null.
    if (mask0 == 0xfffffff0.toInt()) {
      // All parameters present
      @Suppress("UNCHECKED_CAST")
      return HomeV2Response(
        greeting = greeting as String,
        name = name as String,
        stats = stats as HomeV2Stats,
        recentCalls = recentCalls as List<HomeV2RecentCall>
      )
    } else {
      // Example: if only greeting and name are read, mask0 is 0xfffffffc, and bits 2 and 3 tell
      // Kotlin's synthetic default-argument constructor to use the declared defaults for stats and
      // recentCalls; the trailing null fills the marker parameter.
      val localConstructor: Constructor<HomeV2Response> = this.constructorRef ?:
          HomeV2Response::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          HomeV2Stats::class.java, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          greeting,
          name,
          stats,
          recentCalls,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: HomeV2Response?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("greeting")
    stringAdapter.toJson(writer, value.greeting)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("stats")
    homeV2StatsAdapter.toJson(writer, value.stats)
    writer.name("recent_calls")
    // All four keys are always written in this fixed order, whatever their values.
    listOfHomeV2RecentCallAdapter.toJson(writer, value.recentCalls)
    writer.endObject()
  }
}
