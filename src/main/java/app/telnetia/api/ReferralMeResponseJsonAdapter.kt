/*
 * Maps ReferralMeResponse to and from JSON while keeping the Kotlin defaults of its nine
 * properties for absent keys. fromJson reads each known key into a local and clears that key's bit
 * in mask0. If every key was seen, it calls the constructor directly. Otherwise it calls the
 * class's defaults constructor through reflection and passes mask0, so the class fills in its own
 * defaults for the keys that never appeared. The reflected constructor is looked up once and
 * cached in constructorRef, and toJson writes a name and value for all nine properties in
 * declaration order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ReferralMeResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ReferralMeResponse>() {
    /**
     * The index of each name here must match both its when branch and the bit that branch clears:
     * index n clears bit 1 shl n.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("code", "share_url", "share_text",
        "referee_bonus_credits", "referrer_bonus_credits", "min_purchase_inr", "stats",
        "referred_by", "detail")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "code")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "refereeBonusCredits")

    private val referralStatsAdapter: JsonAdapter<ReferralStats> =
        moshi.adapter(ReferralStats::class.java, emptySet(), "stats")

    /**
     * Nullable delegate: a JSON null is accepted and stored as Kotlin null, unlike the other
     * delegates, whose null results fromJson rejects.
     */
    private val nullableReferredByAdapter: JsonAdapter<ReferredBy?> =
        moshi.adapter(ReferredBy::class.java, emptySet(), "referredBy")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "detail")

    @Volatile
    private var constructorRef: Constructor<ReferralMeResponse>? = null

    override fun toString(): String = buildString(40) {
            append("GeneratedJsonAdapter(").append("ReferralMeResponse").append(')') }

    override fun fromJson(reader: JsonReader): ReferralMeResponse {
        var code: String? = null
        var shareUrl: String? = null
        var shareText: String? = null
        // These Int locals start at 0 rather than null because the reflective path passes them
        // into primitive int parameters, where a null could not be unboxed; the 0 is ignored
        // whenever the mask bit selects the default.
        var refereeBonusCredits: Int? = 0
        var referrerBonusCredits: Int? = 0
        var minPurchaseInr: Int? = 0
        var stats: ReferralStats? = null
        var referredBy: ReferredBy? = null
        var detail: String? = null
        // -1 has all 32 bits set; bit n stays set while the key at options index n is unread, and
        // a set bit later tells the defaults constructor to use that parameter's declared default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    code = this.stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("code", "code", reader)
                    mask0 = mask0 and (1.inv())
                }
                1 -> {
                    shareUrl = this.stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("shareUrl", "share_url", reader)
                    mask0 = mask0 and (2.inv())
                }
                2 -> {
                    shareText = this.stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("shareText", "share_text", reader)
                    mask0 = mask0 and (4.inv())
                }
                3 -> {
                    refereeBonusCredits = this.intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("refereeBonusCredits",
                            "referee_bonus_credits", reader)
                    mask0 = mask0 and (8.inv())
                }
                4 -> {
                    referrerBonusCredits = this.intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("referrerBonusCredits",
                            "referrer_bonus_credits", reader)
                    mask0 = mask0 and (16.inv())
                }
                5 -> {
                    minPurchaseInr = this.intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("minPurchaseInr", "min_purchase_inr", reader)
                    mask0 = mask0 and (32.inv())
                }
                6 -> {
                    stats = this.referralStatsAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("stats", "stats", reader)
                    mask0 = mask0 and (64.inv())
                }
                7 -> {
                    // A JSON null is kept here and still clears the bit, so an explicit null
                    // counts as present.
                    referredBy = this.nullableReferredByAdapter.fromJson(reader)
                    mask0 = mask0 and (128.inv())
                }
                8 -> {
                    detail = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (256.inv())
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffe00 is -1 with its low nine bits cleared, meaning all nine keys were read; e.g.
        // an object with only code and stats leaves the low bits at 0x1BE, so the reflective
        // branch runs and the other seven properties take their defaults.
        if (mask0 == 0xfffffe00.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return ReferralMeResponse(
                code = code!!,
                shareUrl = shareUrl!!,
                shareText = shareText!!,
                refereeBonusCredits = refereeBonusCredits!!,
                referrerBonusCredits = referrerBonusCredits!!,
                minPurchaseInr = minPurchaseInr!!,
                stats = stats!!,
                referredBy = referredBy,
                detail = detail
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                    ReferralMeResponse::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    ReferralStats::class.java, ReferredBy::class.java,
                    String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    // Caching the lookup means later partial objects skip getDeclaredConstructor.
                    this.constructorRef = it }
            // Arguments follow the parameter types passed to getDeclaredConstructor: the nine
            // properties in declaration order, then the mask, then a null marker; unread non-null
            // properties go in as null and are replaced by defaults according to mask0.
            return localConstructor.newInstance(
                code,
                shareUrl,
                shareText,
                refereeBonusCredits,
                referrerBonusCredits,
                minPurchaseInr,
                stats,
                referredBy,
                detail,
                mask0,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: ReferralMeResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in declaration order no matter what order they arrived in when read.
        writer.beginObject()
        writer.name("code")
        this.stringAdapter.toJson(writer, value_.code)
        writer.name("share_url")
        this.stringAdapter.toJson(writer, value_.shareUrl)
        writer.name("share_text")
        this.stringAdapter.toJson(writer, value_.shareText)
        writer.name("referee_bonus_credits")
        this.intAdapter.toJson(writer, value_.refereeBonusCredits)
        writer.name("referrer_bonus_credits")
        this.intAdapter.toJson(writer, value_.referrerBonusCredits)
        writer.name("min_purchase_inr")
        this.intAdapter.toJson(writer, value_.minPurchaseInr)
        writer.name("stats")
        this.referralStatsAdapter.toJson(writer, value_.stats)
        writer.name("referred_by")
        this.nullableReferredByAdapter.toJson(writer, value_.referredBy)
        writer.name("detail")
        this.nullableStringAdapter.toJson(writer, value_.detail)
        writer.endObject()
    }
}
