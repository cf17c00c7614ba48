/*
 * Converts RecentItem to and from a JSON object with the keys id, name, preview, created_at and
 * credits, using Moshi's streaming reader and writer. fromJson reads each known key into a local
 * and skips unknown keys. It builds the item only after the object is closed, so all five keys are
 * required and none may be null. toJson writes the same five keys in a fixed order through the
 * shared per-type delegate adapters.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RecentItemJsonAdapter(moshi: Moshi) : JsonAdapter<RecentItem>() {
    /**
     * Each name's position here is the index selectName returns, so the when branches in fromJson
     * must keep this same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "preview",
        "created_at", "credits")

    /**
     * This one delegate serves both id and created_at; the last argument only names the property
     * in error messages.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "name")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "credits")

    override fun toString(): String = buildString(32) {
            append("GeneratedJsonAdapter(").append("RecentItem").append(')') }

    override fun fromJson(reader: JsonReader): RecentItem {
        // The locals start as null so that, after the loop, null means the key never appeared.
        var id: Long? = null
        var name: String? = null
        var preview: String? = null
        var createdAt: Long? = null
        var credits: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    // A JSON null for a required field fails at once with a JsonDataException; if
                    // a key repeats, the later value replaces the earlier one.
                    id = this.longAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    name = this.stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("name", "name", reader)
                }
                2 -> {
                    preview = this.stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("preview", "preview", reader)
                }
                3 -> {
                    createdAt = this.longAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("createdAt", "created_at", reader)
                }
                4 -> {
                    credits = this.intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("credits", "credits", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // endObject runs before the missing-key checks, so the whole object is consumed first; the
        // checks then run in argument order, e.g. {"id":1,"name":"a"} fails on preview, not on
        // credits.
        reader.endObject()
        return RecentItem(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            preview = preview ?: throw Util.missingProperty("preview", "preview", reader),
            createdAt = createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
            credits = credits ?: throw Util.missingProperty("credits", "credits", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: RecentItem?) {
        // A Kotlin null cannot be written by this adapter; callers that need to write null must
        // wrap it with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        this.longAdapter.toJson(writer, value_.id)
        writer.name("name")
        this.stringAdapter.toJson(writer, value_.name)
        writer.name("preview")
        this.stringAdapter.toJson(writer, value_.preview)
        writer.name("created_at")
        this.longAdapter.toJson(writer, value_.createdAt)
        writer.name("credits")
        this.intAdapter.toJson(writer, value_.credits)
        writer.endObject()
    }
}
