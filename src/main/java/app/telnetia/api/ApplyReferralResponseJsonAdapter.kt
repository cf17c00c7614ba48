/*
 * Reads and writes ApplyReferralResponse as a JSON object with six keys, two of them snake-case.
 * fromJson records in a bit mask which keys were read. If all six arrived, it calls the
 * constructor directly. Otherwise it calls, through reflection, the synthetic defaults constructor
 * that Kotlin generates, which fills each missing property from the data class default. That
 * constructor is looked up once and cached in a volatile field shared by later calls, and toJson
 * names all six properties in a fixed order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApplyReferralResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ApplyReferralResponse>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("ok", "credits_granted", "balance", "referrer_name", "next", "detail")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "ok")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "creditsGranted")

    private val nullableStringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "referrerName")

    private val nullableApplyReferralNextAdapter: JsonAdapter<ApplyReferralNext?> =
        moshi.adapter(ApplyReferralNext::class.java, emptySet(), "next")

    @Volatile private var constructorRef: Constructor<ApplyReferralResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(ApplyReferralResponse)"

    override fun fromJson(reader: JsonReader): ApplyReferralResponse {
        // These starting values are not what a missing key ends up as; when a bit stays set, the
        // defaults constructor ignores the passed value and uses the class default.
        var ok: Boolean? = false
        var creditsGranted: Int? = 0
        var balance: Int? = 0
        var referrerName: String? = null
        var next: ApplyReferralNext? = null
        var detail: String? = null
        // Each property read from JSON clears its bit; set bits select the constructor defaults.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for ok, credits_granted or balance throws rather than falling
                    // back to the default, since these are primitives.
                    ok = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("ok", "ok", reader)
                    // Clears bit 0; the later branches clear bits 1 to 5 in key order, and a
                    // repeated key just clears the same bit again.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }

                1 -> {
                    creditsGranted = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "creditsGranted",
                            "credits_granted",
                            reader,
                        )
                    mask0 = mask0 and 0xfffffffd.toInt()
                }

                2 -> {
                    balance = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("balance", "balance", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }

                3 -> {
                    // referrer_name, next and detail accept JSON null with no unexpectedNull
                    // check, and the bit is still cleared, so an explicit null is passed as read.
                    referrerName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }

                4 -> {
                    next = nullableApplyReferralNextAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }

                5 -> {
                    detail = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only the low six bits are ever cleared, so a read with all keys leaves 0xffffffc0. For
        // example, JSON with only ok and balance clears bits 0 and 2, leaving 0xfffffffa, which
        // takes the else branch.
        if (mask0 == 0xffffffc0.toInt()) {
            // All properties were present: the primary constructor applies.
            @Suppress("UNCHECKED_CAST")
            return ApplyReferralResponse(
                ok = ok!!,
                creditsGranted = creditsGranted!!,
                balance = balance!!,
                referrerName = referrerName,
                next = next,
                detail = detail,
            )
        } else {
            // The requested signature is the six property types followed by an int mask and the
            // default-constructor marker, the shape Kotlin gives the synthetic constructor of a
            // class with default values.
            val localConstructor =
                constructorRef
                    ?: ApplyReferralResponse::class.java.getDeclaredConstructor(
                        Boolean::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                        String::class.java,
                        ApplyReferralNext::class.java,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    ).also { constructorRef = it }
            // The mask is passed unchanged so that its set bits select defaults, the trailing null
            // only fills the marker parameter, and reflection unboxes the boxed locals for the
            // primitive parameters.
            @Suppress("UNCHECKED_CAST")
            return localConstructor.newInstance(
                ok,
                creditsGranted,
                balance,
                referrerName,
                next,
                detail,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value: ApplyReferralResponse?,
    ) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value.ok)
        writer.name("credits_granted")
        intAdapter.toJson(writer, value.creditsGranted)
        writer.name("balance")
        intAdapter.toJson(writer, value.balance)
        writer.name("referrer_name")
        nullableStringAdapter.toJson(writer, value.referrerName)
        writer.name("next")
        nullableApplyReferralNextAdapter.toJson(writer, value.next)
        writer.name("detail")
        nullableStringAdapter.toJson(writer, value.detail)
        writer.endObject()
    }
}
