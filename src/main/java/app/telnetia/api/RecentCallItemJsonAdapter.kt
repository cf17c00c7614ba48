/*
 * Reads and writes RecentCallItem as a JSON object keyed by its snake_case names, using Moshi's
 * streaming reader and writer. fromJson stores each key's value in a local and clears one mask bit
 * for each defaulted property it reads. call_id has no bit and throws when missing. When every key
 * arrived it calls the plain constructor. Otherwise it calls a cached reflective constructor that
 * takes the mask, so absent properties take their defaults. toJson writes all eight keys in a
 * fixed order, with nullable properties going through nullable adapters.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "ktlint", "detekt")
public class RecentCallItemJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RecentCallItem>() {
    /**
     * The order here fixes the selectName indexes 0 to 7 used in fromJson; any unlisted key yields
     * -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "call_id", "filename", "duration_s", "status", "success_probability", "emotion", "intent",
        "created_at",
    )

    /**
     * One adapter per type is shared: Long covers callId and createdAt, String covers filename and
     * status, and the nullable String adapter covers emotion and intent.
     */
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(
            Long::class.java,
            emptySet(),
            "callId",
        )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "filename",
        )

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(
            Int::class.java,
            emptySet(),
            "durationS",
        )

    /**
     * The boxed Int type lets a JSON null come back as null instead of being rejected.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(
            Int::class.javaObjectType,
            emptySet(),
            "successProbability",
        )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "emotion",
        )

    /**
     * Set by the fallback branch of fromJson on first use and then reused; a race between threads
     * stores one of the results.
     */
    @Volatile
    private var constructorRef: Constructor<RecentCallItem>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("RecentCallItem").append(')')
    }

    override fun fromJson(reader: JsonReader): RecentCallItem {
        // Starts as null, which is how a missing call_id is detected once the loop ends.
        var callId: Long? = null
        var filename: String? = null
        // durationS and createdAt start at 0 only so their primitive slots hold a value; when
        // their keys are absent, the set mask bits make the constructor ignore these values.
        var durationS: Int? = 0
        var status: String? = null
        var successProbability: Int? = null
        var emotion: String? = null
        var intent: String? = null
        var createdAt: Long? = 0L
        // Bits 1 through 7 match filename, durationS, status, successProbability, emotion, intent
        // and createdAt in that order. Bit 0 is never cleared, because callId has no default.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit null for any non-nullable key throws unexpectedNull, which names
                    // both the property and its JSON key.
                    callId =
                        longAdapter.fromJson(reader)
                            ?: throw com.squareup.moshi.internal.Util.unexpectedNull(
                                "callId",
                                "call_id",
                                reader,
                            )
                }
                1 -> {
                    filename =
                        stringAdapter.fromJson(reader)
                            ?: throw com.squareup.moshi.internal.Util.unexpectedNull(
                                "filename",
                                "filename",
                                reader,
                            )
                    mask = mask and 2.inv()
                }
                2 -> {
                    durationS =
                        intAdapter.fromJson(reader)
                            ?: throw com.squareup.moshi.internal.Util.unexpectedNull(
                                "durationS",
                                "duration_s",
                                reader,
                            )
                    mask = mask and 4.inv()
                }
                3 -> {
                    status =
                        stringAdapter.fromJson(reader)
                            ?: throw com.squareup.moshi.internal.Util.unexpectedNull(
                                "status",
                                "status",
                                reader,
                            )
                    mask = mask and 8.inv()
                }
                4 -> {
                    // An explicit null here is accepted and still clears the bit, so the property
                    // becomes null instead of taking its default.
                    successProbability = nullableIntAdapter.fromJson(reader)
                    mask = mask and 16.inv()
                }
                5 -> {
                    emotion = nullableStringAdapter.fromJson(reader)
                    mask = mask and 32.inv()
                }
                6 -> {
                    intent = nullableStringAdapter.fromJson(reader)
                    mask = mask and 64.inv()
                }
                7 -> {
                    createdAt =
                        longAdapter.fromJson(reader)
                            ?: throw com.squareup.moshi.internal.Util.unexpectedNull(
                                "createdAt",
                                "created_at",
                                reader,
                            )
                    mask = mask and 128.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Starting from 0xffffffff and clearing bits 1 through 7 (2, 4, ..., 128) leaves
        // 0xffffff01. The mask equals this only when all seven defaulted keys were read. A
        // repeated key overwrites its local and leaves the mask unchanged.
        return if (mask == 0xffffff01.toInt()) {
            RecentCallItem(
                callId = callId ?: throw com.squareup.moshi.internal.Util.missingProperty(
                    "callId", "call_id", reader,
                ),
                filename = filename as String,
                durationS = durationS as Int,
                status = status as String,
                successProbability = successProbability,
                emotion = emotion,
                intent = intent,
                createdAt = createdAt as Long,
            )
        } else {
            // For example, if only call_id and status arrive, the mask is 0xffffffff & ~8, so the
            // bits for the six other defaulted properties stay set and each of them takes its
            // default.
            val localConstructor: Constructor<RecentCallItem> =
                this.constructorRef ?: RecentCallItem::class.java.getDeclaredConstructor(
                    // callId: Long
                    Long::class.javaPrimitiveType,
                    // filename: String
                    String::class.java,
                    // durationS: Int
                    Int::class.javaPrimitiveType,
                    // status: String
                    String::class.java,
                    // successProbability: Int?
                    Int::class.javaObjectType,
                    // emotion: String?
                    String::class.java,
                    // intent: String?
                    String::class.java,
                    // createdAt: Long
                    Long::class.javaPrimitiveType,
                    // bitmask: Int
                    Int::class.javaPrimitiveType,
                    // DefaultConstructorMarker: DefaultConstructorMarker?
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            // The last two arguments are the mask and a null that fills the marker parameter of
            // the default-argument constructor.
            localConstructor.newInstance(
                callId ?: throw com.squareup.moshi.internal.Util.missingProperty("callId", "call_id", reader),
                filename,
                durationS,
                status,
                successProbability,
                emotion,
                intent,
                createdAt,
                mask,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: RecentCallItem?,
    ): Unit {
        // Only non-null objects are handled; a null must be filtered out by a nullSafe wrapper
        // before reaching this adapter.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("call_id")
        longAdapter.toJson(
            writer,
            value_.callId,
        )
        writer.name("filename")
        stringAdapter.toJson(
            writer,
            value_.filename,
        )
        writer.name("duration_s")
        intAdapter.toJson(
            writer,
            value_.durationS,
        )
        writer.name("status")
        stringAdapter.toJson(
            writer,
            value_.status,
        )
        // Null values are passed to the writer too; whether the key then appears depends on the
        // writer's null-serialization setting.
        writer.name("success_probability")
        nullableIntAdapter.toJson(
            writer,
            value_.successProbability,
        )
        writer.name("emotion")
        nullableStringAdapter.toJson(
            writer,
            value_.emotion,
        )
        writer.name("intent")
        nullableStringAdapter.toJson(
            writer,
            value_.intent,
        )
        writer.name("created_at")
        longAdapter.toJson(
            writer,
            value_.createdAt,
        )
        writer.endObject()
    }
}
