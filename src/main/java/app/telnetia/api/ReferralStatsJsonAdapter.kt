/*
 * Converts ReferralStats to and from a JSON object keyed total_referrals, completed_referrals and
 * credits_earned. fromJson reads the keys in any order, skips unknown ones, and records in a bit
 * mask which fields arrived. If all three arrived it calls the normal constructor. Otherwise it
 * calls the Kotlin synthetic defaults constructor by reflection, looked up once and cached in
 * constructorRef, so absent fields get their declared defaults.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ReferralStatsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ReferralStats>() {
    /**
     * The order here fixes the indexes selectName returns: 0, 1 and 2 line up with the when
     * branches and the mask bits below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("total_referrals",
            "completed_referrals", "credits_earned")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "totalReferrals")

    @Volatile
    private var constructorRef: Constructor<ReferralStats>? = null

    /**
     * Capacity 35 is the exact result length: 21 characters of prefix, 13 of class name and one
     * closing parenthesis.
     */
    override fun toString(): String = buildString(35) {
            append("GeneratedJsonAdapter(").append("ReferralStats").append(')') }

    override fun fromJson(reader: JsonReader): ReferralStats {
        var totalReferrals: Int? = 0
        var completedReferrals: Int? = 0
        var creditsEarned: Int? = 0
        // Bit i stays set until constructor parameter i has been read; -1 starts with every bit
        // set.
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
                    totalReferrals = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalReferrals", "total_referrals", reader)
                    // A repeated key is read again and overwrites the earlier value, and clearing
                    // an already cleared bit changes nothing.
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    completedReferrals = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("completedReferrals", "completed_referrals", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    creditsEarned = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("creditsEarned", "credits_earned", reader)
                    mask0 = mask0 and 4.inv()
                }
                else -> {
                }
            }
        }
        reader.endObject()
        // -8 has bits 0 to 2 cleared, meaning every field was present; a body with only
        // total_referrals leaves mask0 at -2 and takes the else branch.
        if (mask0 == 0b11111111_11111111_11111111_11111000.toInt()) {
            // All parameters default value are present, invoke the constructor directly
            return ReferralStats(
                totalReferrals = totalReferrals!!,
                completedReferrals = completedReferrals!!,
                creditsEarned = creditsEarned!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                ReferralStats::class.java.getDeclaredConstructor(kotlin.Int::class.javaPrimitiveType,
                    kotlin.Int::class.javaPrimitiveType, kotlin.Int::class.javaPrimitiveType,
                    kotlin.Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // Each parameter whose bit is still set is replaced by its default, so with mask0 = -2
            // both other counts become 0 and the local 0 placeholders are ignored.
            return localConstructor.newInstance(
                totalReferrals,
                completedReferrals,
                creditsEarned,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, `value`: ReferralStats?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to " +
                    "write nullable values.")
        }
        writer.beginObject()
        writer.name("total_referrals")
        // All three keys are written every time, even when a count equals its default 0.
        this.intAdapter.toJson(writer, value.totalReferrals)
        writer.name("completed_referrals")
        this.intAdapter.toJson(writer, value.completedReferrals)
        writer.name("credits_earned")
        this.intAdapter.toJson(writer, value.creditsEarned)
        writer.endObject()
    }
}
