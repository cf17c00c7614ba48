/*
 * Converts DeepAnalysisResult to and from a JSON object with fifteen snake_case keys, and hands
 * each value to a Moshi adapter that is built once when this class is constructed. fromJson reads
 * the object key by key into local variables. It records which keys appeared in a bit mask. When
 * every key was seen, it calls the primary constructor. Otherwise it calls the Kotlin defaults
 * constructor through reflection, passing the mask, and caches that constructor in constructorRef.
 * toJson writes all fifteen keys in a fixed order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeepAnalysisResultJsonAdapter(moshi: Moshi) : JsonAdapter<DeepAnalysisResult>() {

    /**
     * The position of each name here is the index that selectName returns, and that index must
     * equal the matching when branch in fromJson. If the order changes here but not there, values
     * land in the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "transcript",
        "language",
        "language_detected",
        "language_meta",
        "summary",
        "deal_signals",
        "customer_psychology",
        "follow_up_drafts",
        "product_mentions",
        "objections",
        "next_best_action",
        "decision_maker_assessment",
        "confidence_self_report",
        "transcribe_chain",
        "analyze_chain",
    )

    /**
     * This one adapter handles all five String properties: transcript, language, languageDetected,
     * summary and confidenceSelfReport.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "transcript",
    )

    /**
     * Adapters typed as nullable accept a JSON null. fromJson keeps that null instead of throwing.
     */
    private val nullableLanguageMetaAdapter: JsonAdapter<LanguageMeta?> =
        moshi.adapter(
            LanguageMeta::class.java,
            emptySet(),
            "languageMeta",
        )

    /**
     * List adapters are built from a parameterized List type, so the elements are decoded as the
     * given element class.
     */
    private val listOfDealSignalAdapter: JsonAdapter<List<DealSignal>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, DealSignal::class.java),
            emptySet(),
            "dealSignals",
        )

    private val nullableCustomerPsychologyAdapter: JsonAdapter<CustomerPsychology?> =
        moshi.adapter(
            CustomerPsychology::class.java,
            emptySet(),
            "customerPsychology",
        )

    private val nullableFollowUpDraftsAdapter: JsonAdapter<FollowUpDrafts?> =
        moshi.adapter(
            FollowUpDrafts::class.java,
            emptySet(),
            "followUpDrafts",
        )

    private val listOfProductMentionAdapter: JsonAdapter<List<ProductMention>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, ProductMention::class.java),
            emptySet(),
            "productMentions",
        )

    private val listOfObjectionAdapter: JsonAdapter<List<app.telnetia.api.Objection>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, app.telnetia.api.Objection::class.java),
            emptySet(),
            "objections",
        )

    private val nullableNextBestActionAdapter: JsonAdapter<NextBestAction?> =
        moshi.adapter(
            NextBestAction::class.java,
            emptySet(),
            "nextBestAction",
        )

    private val nullableDecisionMakerAssessmentAdapter: JsonAdapter<DecisionMakerAssessment?> =
        moshi.adapter(
            DecisionMakerAssessment::class.java,
            emptySet(),
            "decisionMakerAssessment",
        )

    /**
     * Both transcribe_chain and analyze_chain use this adapter.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(),
        "transcribeChain",
    )

    @Volatile
    private var constructorRef: Constructor<DeepAnalysisResult>? = null

    override fun fromJson(reader: JsonReader): DeepAnalysisResult {
        // Every local starts as null, so a key that never appears stays null until the constructor
        // call.
        var transcript: String? = null
        var language: String? = null
        var languageDetected: String? = null
        var languageMeta: LanguageMeta? = null
        var summary: String? = null
        var dealSignals: List<DealSignal>? = null
        var customerPsychology: CustomerPsychology? = null
        var followUpDrafts: FollowUpDrafts? = null
        var productMentions: List<ProductMention>? = null
        var objections: List<app.telnetia.api.Objection>? = null
        var nextBestAction: NextBestAction? = null
        var decisionMakerAssessment: DecisionMakerAssessment? = null
        var confidenceSelfReport: String? = null
        var transcribeChain: List<String>? = null
        var analyzeChain: List<String>? = null

        // One bit per parameter; a cleared bit means the value was present in the JSON.
        var mask: Int = -1

        // The mask starts at -1, with all bits set. Reading key n clears bit n.
        reader.beginObject()
        while (reader.hasNext()) {
            // Returns the key's index in options, or -1 for a name that is not listed.
            when (reader.selectName(options)) {
                0 -> {
                    transcript = stringAdapter.fromJson(reader)
                    // A JSON null for a non-nullable property fails at once. The error names both
                    // the Kotlin property and the JSON key.
                    if (transcript == null) throw Util.unexpectedNull("transcript", "transcript", reader)
                    // Clears bit 0. The same pattern continues, up to 0x4000, which is bit 14, for
                    // analyze_chain.
                    mask = mask and 0x1.inv()
                }
                1 -> {
                    language = stringAdapter.fromJson(reader)
                    if (language == null) throw Util.unexpectedNull("language", "language", reader)
                    mask = mask and 0x2.inv()
                }
                2 -> {
                    languageDetected = stringAdapter.fromJson(reader)
                    if (languageDetected == null) throw Util.unexpectedNull("languageDetected", "language_detected", reader)
                    mask = mask and 0x4.inv()
                }
                3 -> {
                    languageMeta = nullableLanguageMetaAdapter.fromJson(reader)
                    // The bit is cleared even when the value read was null. So an explicit JSON
                    // null reaches the constructor as null rather than as the parameter's default.
                    mask = mask and 0x8.inv()
                }
                4 -> {
                    summary = stringAdapter.fromJson(reader)
                    if (summary == null) throw Util.unexpectedNull("summary", "summary", reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    dealSignals = listOfDealSignalAdapter.fromJson(reader)
                    if (dealSignals == null) throw Util.unexpectedNull("dealSignals", "deal_signals", reader)
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    customerPsychology = nullableCustomerPsychologyAdapter.fromJson(reader)
                    mask = mask and 0x40.inv()
                }
                7 -> {
                    followUpDrafts = nullableFollowUpDraftsAdapter.fromJson(reader)
                    mask = mask and 0x80.inv()
                }
                8 -> {
                    productMentions = listOfProductMentionAdapter.fromJson(reader)
                    if (productMentions == null) throw Util.unexpectedNull("productMentions", "product_mentions", reader)
                    mask = mask and 0x100.inv()
                }
                9 -> {
                    objections = listOfObjectionAdapter.fromJson(reader)
                    if (objections == null) throw Util.unexpectedNull("objections", "objections", reader)
                    mask = mask and 0x200.inv()
                }
                10 -> {
                    nextBestAction = nullableNextBestActionAdapter.fromJson(reader)
                    mask = mask and 0x400.inv()
                }
                11 -> {
                    decisionMakerAssessment = nullableDecisionMakerAssessmentAdapter.fromJson(reader)
                    mask = mask and 0x800.inv()
                }
                12 -> {
                    confidenceSelfReport = stringAdapter.fromJson(reader)
                    if (confidenceSelfReport == null) {
                        throw Util.unexpectedNull("confidenceSelfReport", "confidence_self_report", reader)
                    }
                    mask = mask and 0x1000.inv()
                }
                13 -> {
                    transcribeChain = listOfStringAdapter.fromJson(reader)
                    if (transcribeChain == null) throw Util.unexpectedNull("transcribeChain", "transcribe_chain", reader)
                    mask = mask and 0x2000.inv()
                }
                14 -> {
                    analyzeChain = listOfStringAdapter.fromJson(reader)
                    if (analyzeChain == null) throw Util.unexpectedNull("analyzeChain", "analyze_chain", reader)
                    mask = mask and 0x4000.inv()
                }
                -1 -> {
                    // An unknown key is consumed, both name and value, so the next hasNext and
                    // selectName start at the following key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Throws if the object has not fully closed here, so a malformed input fails before any
        // constructor is called.
        reader.endObject()

        // All fifteen values were present: call the primary constructor directly.
        if (mask == 0xffff8000.toInt()) {
            // 0xffff8000 is -1 with bits 0 to 14 cleared, which means all fifteen keys were read.
            // The !! operators cannot fail here, because each non-nullable value was null-checked
            // when its bit was cleared.
            return DeepAnalysisResult(
                transcript = transcript!!,
                language = language!!,
                languageDetected = languageDetected!!,
                languageMeta = languageMeta,
                summary = summary!!,
                dealSignals = dealSignals!!,
                customerPsychology = customerPsychology,
                followUpDrafts = followUpDrafts,
                productMentions = productMentions!!,
                objections = objections!!,
                nextBestAction = nextBestAction,
                decisionMakerAssessment = decisionMakerAssessment,
                confidenceSelfReport = confidenceSelfReport!!,
                transcribeChain = transcribeChain!!,
                analyzeChain = analyzeChain!!,
            )
        }

        // This path is reached when at least one key was missing. Example: if only language_meta
        // is absent, the mask is 0xffff8008, with bit 3 set, so the constructor substitutes its
        // default for languageMeta and keeps every other value that was read.
        var ctor = constructorRef
        if (ctor == null) {
            // The signature lists the fifteen property types in declaration order, then the int
            // mask, then the DefaultConstructorMarker that Kotlin adds to constructors with
            // default arguments. The order must match the newInstance arguments below.
            ctor = DeepAnalysisResult::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                LanguageMeta::class.java,
                String::class.java,
                List::class.java,
                CustomerPsychology::class.java,
                FollowUpDrafts::class.java,
                List::class.java,
                List::class.java,
                NextBestAction::class.java,
                DecisionMakerAssessment::class.java,
                String::class.java,
                List::class.java,
                List::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            )
            // The cached constructor means getDeclaredConstructor runs once per adapter instance,
            // not once per call.
            constructorRef = ctor
        }
        // The final null fills the marker parameter. A missing property is passed as null, and the
        // constructor swaps in its default wherever that property's mask bit is still set.
        return ctor.newInstance(
            transcript,
            language,
            languageDetected,
            languageMeta,
            summary,
            dealSignals,
            customerPsychology,
            followUpDrafts,
            productMentions,
            objections,
            nextBestAction,
            decisionMakerAssessment,
            confidenceSelfReport,
            transcribeChain,
            analyzeChain,
            mask,
            null,
        )
    }

    /**
     * Rejects a null top-level value. A nullable property is still handed to its adapter when it
     * is null.
     */
    override fun toJson(writer: JsonWriter, value: DeepAnalysisResult?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Keys are written in the same order as options, so output from toJson read back by
        // fromJson visits the branches in sequence.
        writer.name("transcript")
        stringAdapter.toJson(writer, value.transcript)
        writer.name("language")
        stringAdapter.toJson(writer, value.language)
        writer.name("language_detected")
        stringAdapter.toJson(writer, value.languageDetected)
        writer.name("language_meta")
        nullableLanguageMetaAdapter.toJson(writer, value.languageMeta)
        writer.name("summary")
        stringAdapter.toJson(writer, value.summary)
        writer.name("deal_signals")
        listOfDealSignalAdapter.toJson(writer, value.dealSignals)
        writer.name("customer_psychology")
        nullableCustomerPsychologyAdapter.toJson(writer, value.customerPsychology)
        writer.name("follow_up_drafts")
        nullableFollowUpDraftsAdapter.toJson(writer, value.followUpDrafts)
        writer.name("product_mentions")
        listOfProductMentionAdapter.toJson(writer, value.productMentions)
        writer.name("objections")
        listOfObjectionAdapter.toJson(writer, value.objections)
        writer.name("next_best_action")
        nullableNextBestActionAdapter.toJson(writer, value.nextBestAction)
        writer.name("decision_maker_assessment")
        nullableDecisionMakerAssessmentAdapter.toJson(writer, value.decisionMakerAssessment)
        writer.name("confidence_self_report")
        stringAdapter.toJson(writer, value.confidenceSelfReport)
        writer.name("transcribe_chain")
        listOfStringAdapter.toJson(writer, value.transcribeChain)
        writer.name("analyze_chain")
        listOfStringAdapter.toJson(writer, value.analyzeChain)
        writer.endObject()
    }

    /**
     * Returns the text GeneratedJsonAdapter(DeepAnalysisResult).
     */
    override fun toString(): String =
        StringBuilder(40).apply { append("GeneratedJsonAdapter(").apply { append("DeepAnalysisResult") }.append(')') }.toString()
}
