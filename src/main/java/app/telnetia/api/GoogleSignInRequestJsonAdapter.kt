/*
 * Maps GoogleSignInRequest to and from a JSON object whose single key is id_token. No property has
 * a default, so fromJson needs no bitmask and no reflective constructor: the key must be present
 * and non-null. toJson always writes it.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class GoogleSignInRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GoogleSignInRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id_token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "idToken")

    override fun fromJson(reader: JsonReader): GoogleSignInRequest {
        var idToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit null fails here with unexpectedNull; an absent key is caught after
                // the loop.
                0 -> idToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("idToken",
                        "id_token", reader)
            }
        }
        reader.endObject()
        // missingProperty is thrown when id_token never appeared; if it appears more than once,
        // the last value wins.
        return GoogleSignInRequest(
            idToken = idToken ?: throw Util.missingProperty("idToken", "id_token", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: GoogleSignInRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id_token")
        stringAdapter.toJson(writer, value_.idToken)
        writer.endObject()
    }

    /**
     * 41 = 21 + 19 + 1 characters.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("GoogleSignInRequest").append(')')
    }
}
