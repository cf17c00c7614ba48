/*
 * Converts between JSON objects and VersionResponse with Moshi. fromJson tracks in a five-bit mask
 * which keys were read. When all five appear, it calls the primary constructor directly. Otherwise
 * it calls Kotlin's default-arguments constructor, looked up by reflection once and cached in
 * constructorRef, so missing properties get the defaults declared in VersionResponse. toJson
 * writes all five keys in a fixed order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class VersionResponseJsonAdapter(moshi: Moshi) : JsonAdapter<VersionResponse>() {
  /**
   * Positions 0 to 4 must match the when branches in fromJson; unknown keys yield -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("min_version_code",
      "latest_version_code", "latest_version_name", "download_url", "changelog")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "minVersionCode")

  /**
   * This adapter is non-null, so every string key here rejects a JSON null.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "latestVersionName")

  @Volatile
  private var constructorRef: Constructor<VersionResponse>? = null

  /**
   * 37 is the exact length: 21 prefix characters, 15 for the class name and 1 closing parenthesis.
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("VersionResponse").append(')') }

  override fun fromJson(reader: JsonReader): VersionResponse {
    var minVersionCode: Int = 0
    var latestVersionCode: Int = 0
    // These locals are nullable only until read; a default for an absent key comes from the
    // constructor, not from them.
    var latestVersionName: String? = null
    var downloadUrl: String? = null
    var changelog: String? = null
    // Bits 0x1 to 0x10 stand for the five keys in options order, and reading a key clears its bit.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          minVersionCode = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("minVersionCode", "min_version_code", reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          latestVersionCode = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("latestVersionCode", "latest_version_code", reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          // An explicit null throws instead of falling back to the default, because only an absent
          // key leaves its bit set.
          latestVersionName = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("latestVersionName", "latest_version_name", reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          downloadUrl = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("downloadUrl", "download_url", reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          changelog = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("changelog", "changelog", reader)
          mask0 = mask0 and 0x10.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All five low bits cleared means every key was present. Example: {"min_version_code": 3}
    // leaves mask0 at 0xFFFFFFFE, so the reflective path runs and the other four properties take
    // their defaults.
    if (mask0 == 0xFFFFFFE0.toInt()) {
      // Each string local here was assigned by stringAdapter, which lets no null through, so the
      // casts below hold.
      return VersionResponse(
        minVersionCode = minVersionCode,
        latestVersionCode = latestVersionCode,
        latestVersionName = latestVersionName as String,
        downloadUrl = downloadUrl as String,
        changelog = changelog as String
      )
    } else {
      // The parameters mirror the five properties, followed by the Int mask and the marker type;
      // mask0 and null fill those last two.
      val localConstructor: Constructor<VersionResponse> = this.constructorRef ?:
          VersionResponse::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      return localConstructor.newInstance(
        minVersionCode,
        latestVersionCode,
        latestVersionName,
        downloadUrl,
        changelog,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: VersionResponse?) {
    // Only non-null values are written; wrap the adapter with nullSafe() to allow null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("min_version_code")
    intAdapter.toJson(writer, value_.minVersionCode)
    writer.name("latest_version_code")
    intAdapter.toJson(writer, value_.latestVersionCode)
    writer.name("latest_version_name")
    stringAdapter.toJson(writer, value_.latestVersionName)
    writer.name("download_url")
    stringAdapter.toJson(writer, value_.downloadUrl)
    writer.name("changelog")
    stringAdapter.toJson(writer, value_.changelog)
    writer.endObject()
  }
}
