/*
 * Converts ReferredBy to and from a JSON object keyed user_id and name. fromJson clears one mask
 * bit per key it sees and skips unknown keys. When both keys arrived it calls the normal
 * constructor; otherwise the cached synthetic defaults constructor fills in what is missing.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ReferredByJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ReferredBy>() {
    private val options: JsonReader.Options = JsonReader.Options.of("user_id",
            "name")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
            "userId")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "name")

    @Volatile
    private var constructorRef: Constructor<ReferredBy>? = null

    /**
     * Capacity 32 matches the 21-character prefix, 10 for ReferredBy and one closing parenthesis.
     */
    override fun toString(): String = buildString(32) {
            append("GeneratedJsonAdapter(").append("ReferredBy").append(')') }

    override fun fromJson(reader: JsonReader): ReferredBy {
        var userId: Long? = 0L
        var name: String? = null
        // Bit 0 tracks user_id and bit 1 tracks name; each is cleared once its key is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for user_id throws rather than falling back to 0L.
                    userId = this.longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    // An explicit JSON null is accepted here and still clears bit 1, so it counts
                    // as present.
                    name = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                else -> {
                }
            }
        }
        reader.endObject()
        // -4 means both bits were cleared; with only user_id present mask0 is -2, and the
        // reflective path defaults name to null.
        if (mask0 == 0b11111111_11111111_11111111_11111100.toInt()) {
            // All parameters default value are present, invoke the constructor directly
            return ReferredBy(
                userId = userId!!,
                name = name
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                ReferredBy::class.java.getDeclaredConstructor(kotlin.Long::class.javaPrimitiveType,
                    kotlin.String::class.java, kotlin.Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // Arguments follow the synthetic constructor's shape: the two values, then the mask,
            // then a null marker.
            return localConstructor.newInstance(
                userId,
                name,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, `value`: ReferredBy?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to " +
                    "write nullable values.")
        }
        writer.beginObject()
        writer.name("user_id")
        this.longAdapter.toJson(writer, value.userId)
        writer.name("name")
        // name is always passed to the writer, even when null.
        this.nullableStringAdapter.toJson(writer, value.name)
        writer.endObject()
    }
}
