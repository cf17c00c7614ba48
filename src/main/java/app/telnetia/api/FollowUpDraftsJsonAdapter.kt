/*
 * Reads and writes FollowUpDrafts as a JSON object with the keys email, whatsapp and sms. fromJson
 * decodes each key that is present with one shared String adapter and clears one bit per key in
 * mask0. If all three keys appeared it calls the constructor directly. Otherwise it passes the
 * mask to a reflectively found constructor, cached in constructorRef, so that missing keys take
 * the empty-string defaults. toJson always writes all three keys.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class FollowUpDraftsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FollowUpDrafts>() {
    private val options: JsonReader.Options = JsonReader.Options.of("email", "whatsapp", "sms")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "email")

    @Volatile
    private var constructorRef: Constructor<FollowUpDrafts>? = null

    override fun fromJson(reader: JsonReader): FollowUpDrafts {
        // Null works as a placeholder here because these slots are reference-typed, and a set mask
        // bit makes the constructor ignore it.
        var email: String? = null
        var whatsapp: String? = null
        var sms: String? = null
        // Bit 0 is email, bit 1 whatsapp and bit 2 sms. For example, a body holding only email
        // leaves mask0 at 0xfffffffe, so whatsapp and sms become empty strings.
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
                    // A JSON null fails the read instead of producing an empty string.
                    email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email",
                            "email", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    whatsapp = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("whatsapp",
                            "whatsapp", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    sms = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sms", "sms",
                            reader)
                    mask0 = mask0 and 4.inv()
                }
            }
        }
        reader.endObject()
        // All three properties were present: use the primary constructor directly.
        return if (mask0 == 0xfffffff8.toInt()) {
            FollowUpDrafts(
                email = email as String,
                whatsapp = whatsapp as String,
                sms = sms as String
            )
        } else {
            // Looked up once and reused. The signature is three Strings, the mask int and the
            // marker type, and the trailing null below fills the marker.
            val constructorRef = constructorRef ?:
                FollowUpDrafts::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            constructorRef.newInstance(
                email,
                whatsapp,
                sms,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: FollowUpDrafts?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The output always has all three keys, even when their values are empty.
        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("whatsapp")
        stringAdapter.toJson(writer, value_.whatsapp)
        writer.name("sms")
        stringAdapter.toJson(writer, value_.sms)
        writer.endObject()
    }

    /**
     * 36 = 21 for the prefix + 14 for the class name + 1 for the parenthesis.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("FollowUpDrafts").append(')')
    }
}
