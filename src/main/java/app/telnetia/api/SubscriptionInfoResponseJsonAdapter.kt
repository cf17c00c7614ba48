/*
 * Converts SubscriptionInfoResponse to and from a JSON object with seven snake_case keys. fromJson
 * matches each key by its index in options and parses its value with the string, int or list
 * adapter. It clears one bit of a mask for each key it reads. Once the object closes, the mask
 * decides between the plain constructor and a reflectively found one that is cached in
 * constructorRef.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SubscriptionInfoResponseJsonAdapter(moshi: Moshi) : JsonAdapter<SubscriptionInfoResponse>() {
    /**
     * The index of each name is both the branch that selectName returns in fromJson and the mask
     * bit that branch clears, so reordering or inserting names shifts both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "product_id", "base_plan_id", "credits_monthly", "price_inr", "billing_period",
        "name", "benefits")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "productId")

    /**
     * credits_monthly and price_inr share this adapter, just as all four string keys share
     * stringAdapter.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "creditsMonthly")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
        "benefits")

    @Volatile
    private var constructorRef: Constructor<SubscriptionInfoResponse>? = null

    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("SubscriptionInfoResponse").append(')') }

    /**
     * A JSON null under any key makes Util.unexpectedNull throw. Unknown keys are skipped, and a
     * repeated key overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader): SubscriptionInfoResponse {
        var productId: String? = null
        var basePlanId: String? = null
        // Both ints start at 0 so that, when their keys are absent, the reflective call still
        // passes a value into their primitive int slots.
        var creditsMonthly: Int? = 0
        var priceInr: Int? = creditsMonthly
        var billingPeriod: String? = null
        var name: String? = null
        var benefits: List<String>? = null
        // -1 has every bit set. Reading the key at index n clears bit n, so any bit from 0 to 6
        // that is still set marks an absent key.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    productId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "productId", "product_id", reader)
                    mask = mask and 0x1.inv()
                }
                1 -> {
                    basePlanId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "basePlanId", "base_plan_id", reader)
                    mask = mask and 0x2.inv()
                }
                2 -> {
                    creditsMonthly = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "creditsMonthly", "credits_monthly", reader)
                    mask = mask and 0x4.inv()
                }
                3 -> {
                    priceInr = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("priceInr",
                    "price_inr", reader)
                    mask = mask and 0x8.inv()
                }
                4 -> {
                    billingPeriod = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "billingPeriod", "billing_period", reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                    "name", reader)
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    benefits = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "benefits", "benefits", reader)
                    mask = mask and 0x40.inv()
                }
            }
        }
        reader.endObject()
        // 0xffffff80 is -1 with only the low seven bits cleared, which means all seven keys were
        // read. If only credits_monthly is missing, the mask ends as 0xffffff84 and the else
        // branch runs.
        if (mask == 0xffffff80.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            return SubscriptionInfoResponse(
                productId = productId as String,
                basePlanId = basePlanId as String,
                creditsMonthly = creditsMonthly as Int,
                priceInr = priceInr as Int,
                billingPeriod = billingPeriod as String,
                name = name as String,
                benefits = benefits as List<String>
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<SubscriptionInfoResponse> = this.constructorRef ?:
                    SubscriptionInfoResponse::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    String::class.java, String::class.java, List::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it }
            // The bits still set in mask tell this constructor which arguments to replace with the
            // class's defaults. The trailing null fills the marker parameter.
            return localConstructor.newInstance(productId, basePlanId, creditsMonthly, priceInr,
                    billingPeriod, name, benefits, mask, null)
        }
    }

    /**
     * All seven keys are always written, in options order.
     */
    override fun toJson(writer: JsonWriter, value: SubscriptionInfoResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("product_id")
        stringAdapter.toJson(writer, value.productId)
        writer.name("base_plan_id")
        stringAdapter.toJson(writer, value.basePlanId)
        writer.name("credits_monthly")
        intAdapter.toJson(writer, value.creditsMonthly)
        writer.name("price_inr")
        intAdapter.toJson(writer, value.priceInr)
        writer.name("billing_period")
        stringAdapter.toJson(writer, value.billingPeriod)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("benefits")
        listOfStringAdapter.toJson(writer, value.benefits)
        writer.endObject()
    }
}
