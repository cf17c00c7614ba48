/*
 * Converts ApplyReferralRequest to and from a JSON object holding one required string, code.
 * Reading walks every name in the object, keeps code and skips any other key with its value;
 * writing emits code alone. A missing or null code fails the read instead of building a request.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ApplyReferralRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ApplyReferralRequest>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("code")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "code")

    override fun toString(): String = "GeneratedJsonAdapter(ApplyReferralRequest)"

    override fun fromJson(reader: JsonReader): ApplyReferralRequest {
        reader.beginObject()
        var code: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If code appears more than once, each later value overwrites the earlier one, so
                // the last wins.
                0 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Checked only after endObject, so the whole object, unknown keys included, is consumed
        // first; {} therefore ends in a missing-property error here.
        if (code == null) throw Util.missingProperty("code", "code", reader)
        return ApplyReferralRequest(code = code)
    }

    override fun toJson(
        writer: JsonWriter,
        value: ApplyReferralRequest?,
    ) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("code")
        stringAdapter.toJson(writer, value.code)
        writer.endObject()
    }
}
