/*
 * Reads and writes the JSON object for CallInsights with Moshi, mapping fourteen snake_case keys
 * to properties through one shared options table. fromJson walks the object once and keeps each
 * recognised value in a local. It records which keys appeared by clearing one bit per key in an
 * int mask. When every key is present it calls the ordinary constructor. Otherwise it passes the
 * mask to Kotlin's defaults constructor, which is found once by reflection and cached, so absent
 * properties take their declared defaults. toJson writes all fourteen keys in the same order every
 * time.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CallInsightsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CallInsights>() {

    /**
     * Key order here fixes the index selectName returns in fromJson and the mask bit each key
     * clears, so adding or reordering a key means changing the when branches, the mask constants
     * and the reflective parameter list together.
     */
    private val options = JsonReader.Options.of("summary", "emotion", "emotion_confidence", "intent", "intent_confidence", "success_probability", "risk_level", "risk_description", "action_items", "hesitation_markers", "keyword_topics", "llm_provider", "llm_model", "generated_at")

    /**
     * One adapter serves all four List<String> properties, just as stringAdapter serves all seven
     * string properties.
     */
    private val listOfStringAdapter = moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "summary")

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "emotion")

    private val doubleAdapter = moshi.adapter<Double>(Double::class.javaPrimitiveType, emptySet(), "emotionConfidence")

    private val intAdapter = moshi.adapter<Int>(Int::class.javaPrimitiveType, emptySet(), "successProbability")

    @Volatile
    private var constructorRef: Constructor<CallInsights>? = null

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("CallInsights").append(')')
    }

    override fun fromJson(reader: JsonReader): CallInsights {
        var summary: List<String>? = null
        var emotion: String? = null
        // Primitive-typed locals start at zero instead of null because the reflective constructor
        // cannot unbox null into a double or int parameter; the zero is a placeholder that is
        // replaced by the default while the key's mask bit is still set.
        var emotionConfidence: Double? = 0.0
        var intent: String? = null
        var intentConfidence: Double? = 0.0
        var successProbability: Int? = 0
        var riskLevel: String? = null
        var riskDescription: String? = null
        var actionItems: List<String>? = null
        var hesitationMarkers: List<String>? = null
        var keywordTopics: List<String>? = null
        var llmProvider: String? = null
        var llmModel: String? = null
        var generatedAt: String? = null
        // Starts with all bits set; reading the key at option index n clears bit n, so any of bits
        // 0 to 13 still set names a key that was absent.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A key that is present with a JSON null value throws instead of falling back
                    // to a default; only an absent key gets the default.
                    summary = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "summary", "summary", reader)
                    // Clears bit 0; the other branches clear bits 1 to 13 the same way, for
                    // example index 5 clears 0x20 by masking with 0xffffffdf.
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    emotion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "emotion", "emotion", reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    emotionConfidence = doubleAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("emotionConfidence", "emotion_confidence", reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    intent = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "intent", "intent", reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    intentConfidence = doubleAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("intentConfidence", "intent_confidence", reader)
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> {
                    successProbability = intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("successProbability", "success_probability", reader)
                    mask = mask and 0xffffffdf.toInt()
                }
                6 -> {
                    riskLevel = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("riskLevel", "risk_level", reader)
                    mask = mask and 0xffffffbf.toInt()
                }
                7 -> {
                    riskDescription = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("riskDescription", "risk_description", reader)
                    mask = mask and 0xffffff7f.toInt()
                }
                8 -> {
                    actionItems = listOfStringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("actionItems", "action_items", reader)
                    mask = mask and 0xfffffeff.toInt()
                }
                9 -> {
                    hesitationMarkers = listOfStringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("hesitationMarkers", "hesitation_markers", reader)
                    mask = mask and 0xfffffdff.toInt()
                }
                10 -> {
                    keywordTopics = listOfStringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("keywordTopics", "keyword_topics", reader)
                    mask = mask and 0xfffffbff.toInt()
                }
                11 -> {
                    llmProvider = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("llmProvider", "llm_provider", reader)
                    mask = mask and 0xfffff7ff.toInt()
                }
                12 -> {
                    llmModel = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("llmModel", "llm_model", reader)
                    mask = mask and 0xffffefff.toInt()
                }
                13 -> {
                    generatedAt = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("generatedAt", "generated_at", reader)
                    mask = mask and 0xffffdfff.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skips an unknown key together with its whole value, nested objects included,
                    // so extra fields do not make parsing fail.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Equals 0xffffc000 only when bits 0 to 13 are all cleared, meaning every key appeared, so
        // the !! casts cannot throw; if only emotion is missing, mask is 0xffffc002 and control
        // goes to the reflective path.
        if (mask == 0xffffc000.toInt()) {
            // All parameters with defaults are non-null, we can call the constructor
            return CallInsights(
                summary = summary!!,
                emotion = emotion!!,
                emotionConfidence = emotionConfidence!!,
                intent = intent!!,
                intentConfidence = intentConfidence!!,
                successProbability = successProbability!!,
                riskLevel = riskLevel!!,
                riskDescription = riskDescription!!,
                actionItems = actionItems!!,
                hesitationMarkers = hesitationMarkers!!,
                keywordTopics = keywordTopics!!,
                llmProvider = llmProvider!!,
                llmModel = llmModel!!,
                generatedAt = generatedAt!!,
            )
        }
        // Reflectively invoke the synthetic defaults constructor
        var localConstructor = constructorRef
        // The parameter types must match the CallInsights constructor's property order and types,
        // followed by the int mask and the marker type, or getDeclaredConstructor throws
        // NoSuchMethodException.
        if (localConstructor == null) {
            localConstructor = CallInsights::class.java.getDeclaredConstructor(
                List::class.java,
                String::class.java,
                Double::class.javaPrimitiveType,
                String::class.java,
                Double::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                List::class.java,
                List::class.java,
                List::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            )
            constructorRef = localConstructor
        }
        // Each parameter whose mask bit is set takes its default, so the null or zero locals of
        // missing keys are ignored; the marker argument is null.
        return localConstructor.newInstance(
            summary,
            emotion,
            emotionConfidence,
            intent,
            intentConfidence,
            successProbability,
            riskLevel,
            riskDescription,
            actionItems,
            hesitationMarkers,
            keywordTopics,
            llmProvider,
            llmModel,
            generatedAt,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: CallInsights?) {
        // A null value throws; callers that may hold null wrap this adapter with nullSafe(), which
        // writes JSON null instead.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes every property, so output always carries all fourteen keys in options order and
        // reads back through the all-present constructor path.
        writer.beginObject()
        writer.name("summary")
        listOfStringAdapter.toJson(writer, value_.summary)
        writer.name("emotion")
        stringAdapter.toJson(writer, value_.emotion)
        writer.name("emotion_confidence")
        doubleAdapter.toJson(writer, value_.emotionConfidence)
        writer.name("intent")
        stringAdapter.toJson(writer, value_.intent)
        writer.name("intent_confidence")
        doubleAdapter.toJson(writer, value_.intentConfidence)
        writer.name("success_probability")
        intAdapter.toJson(writer, value_.successProbability)
        writer.name("risk_level")
        stringAdapter.toJson(writer, value_.riskLevel)
        writer.name("risk_description")
        stringAdapter.toJson(writer, value_.riskDescription)
        writer.name("action_items")
        listOfStringAdapter.toJson(writer, value_.actionItems)
        writer.name("hesitation_markers")
        listOfStringAdapter.toJson(writer, value_.hesitationMarkers)
        writer.name("keyword_topics")
        listOfStringAdapter.toJson(writer, value_.keywordTopics)
        writer.name("llm_provider")
        stringAdapter.toJson(writer, value_.llmProvider)
        writer.name("llm_model")
        stringAdapter.toJson(writer, value_.llmModel)
        writer.name("generated_at")
        stringAdapter.toJson(writer, value_.generatedAt)
        writer.endObject()
    }
}
