/*
 * Reads and writes ProductMention as a JSON object with the keys name, qty and context, using
 * Moshi's streaming reader and writer. fromJson stores each key's value in a local and clears one
 * mask bit per key it sees. It then builds the object in one of two ways: the plain constructor
 * when all three keys arrived, or a cached reflective constructor that takes the mask, so that
 * absent properties get their defaults. toJson writes all three keys, always in the same order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "ktlint", "detekt")
public class ProductMentionJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ProductMention>() {
    /**
     * The order of the keys sets the indexes that selectName returns: 0 for name, 1 for qty and 2
     * for context, with -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "qty", "context")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "name",
        )

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(
            Int::class.java,
            emptySet(),
            "qty",
        )

    /**
     * The fallback branch of fromJson fills this on first use; if two threads race, each looks the
     * constructor up and either result may be stored.
     */
    @Volatile
    private var constructorRef: Constructor<ProductMention>? = null

    /**
     * A capacity of 36 matches the exact length of the label built here.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("ProductMention").append(')')
    }

    override fun fromJson(reader: JsonReader): ProductMention {
        var name: String? = null
        // Starts at 0 so the primitive slot has a value when qty is absent; its mask bit then
        // stays set, so the constructor ignores this value.
        var qty: Int? = 0
        var context: String? = null
        // All bits start set; reading name, qty or context clears bit 0, 1 or 2, and any bit still
        // set marks a parameter that should take its default.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null is rejected rather than treated as an absent key.
                    name =
                        stringAdapter.fromJson(reader)
                            ?: throw com.squareup.moshi.internal.Util.unexpectedNull(
                                "name",
                                "name",
                                reader,
                            )
                    mask = mask and 1.inv()
                }
                1 -> {
                    qty =
                        intAdapter.fromJson(reader)
                            ?: throw com.squareup.moshi.internal.Util.unexpectedNull(
                                "qty",
                                "qty",
                                reader,
                            )
                    mask = mask and 2.inv()
                }
                2 -> {
                    context =
                        stringAdapter.fromJson(reader)
                            ?: throw com.squareup.moshi.internal.Util.unexpectedNull(
                                "context",
                                "context",
                                reader,
                            )
                    mask = mask and 4.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -8 is binary ...11111000, so the mask equals it only when all three keys were read. A
        // repeated key overwrites its local but leaves the mask as it was.
        return if (mask == -8) {
            ProductMention(
                name = name as String,
                qty = qty as Int,
                context = context as String,
            )
        } else {
            // Absent keys lead here. For example, with name and context present but qty missing,
            // the mask is -1 & ~1 & ~4 = -6, so bit 1 stays set and qty gets its default.
            val localConstructor: Constructor<ProductMention> =
                this.constructorRef ?: ProductMention::class.java.getDeclaredConstructor(
                    // name: String
                    String::class.java,
                    // qty: Int
                    Int::class.javaPrimitiveType,
                    // context: String
                    String::class.java,
                    // bitmask: Int
                    Int::class.javaPrimitiveType,
                    // DefaultConstructorMarker: DefaultConstructorMarker?
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            localConstructor.newInstance(
                name,
                qty,
                context,
                mask,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: ProductMention?,
    ): Unit {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(
            writer,
            value_.name,
        )
        writer.name("qty")
        intAdapter.toJson(
            writer,
            value_.qty,
        )
        writer.name("context")
        stringAdapter.toJson(
            writer,
            value_.context,
        )
        writer.endObject()
    }
}
