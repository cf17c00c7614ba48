/*
 * Converts HomeResponse to and from JSON with Moshi's streaming API, delegating each nested value
 * to an adapter obtained from the Moshi instance at construction. fromJson gathers the five keys
 * into nullable locals and then builds the object, so a key that is missing is only detected after
 * the whole object has been read. Four keys are required, while recent_calls falls back to an
 * empty list. toJson writes all five keys back in a fixed order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class HomeResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<HomeResponse>() {
    /**
     * The order here must match the when branches below, since selectName returns the index of the
     * matched name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user", "today",
        "recent_transcripts", "recent_calls", "packs")

    private val homeUserAdapter: JsonAdapter<HomeUser> = moshi.adapter(HomeUser::class.java,
        emptySet(), "user")

    private val todayStatsAdapter: JsonAdapter<TodayStats> = moshi.adapter(TodayStats::class.java,
        emptySet(), "today")

    /**
     * A parameterized type is built so Moshi resolves an adapter for the element type, which a
     * plain List class would not carry.
     */
    private val listOfRecentItemAdapter: JsonAdapter<List<RecentItem>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, RecentItem::class.java),
        emptySet(), "recentTranscripts")

    private val listOfRecentCallItemAdapter: JsonAdapter<List<RecentCallItem>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, RecentCallItem::class.java),
        emptySet(), "recentCalls")

    private val listOfPackInfoAdapter: JsonAdapter<List<PackInfo>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, PackInfo::class.java),
        emptySet(), "packs")

    override fun toString(): String = "GeneratedJsonAdapter(HomeResponse)"

    override fun fromJson(reader: JsonReader): HomeResponse {
        // Null in these locals means the key has not been seen yet; a repeated key overwrites the
        // earlier value.
        var user: HomeUser? = null
        var today: TodayStats? = null
        var recentTranscripts: List<RecentItem>? = null
        var recentCalls: List<RecentCallItem>? = null
        var packs: List<PackInfo>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null throws unexpectedNull here, distinct from an absent key,
                // which throws missingProperty when the object is built.
                0 -> user = homeUserAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("user", "user", reader)
                1 -> today = todayStatsAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("today", "today", reader)
                2 -> recentTranscripts = listOfRecentItemAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("recentTranscripts", "recent_transcripts", reader)
                // Even though recent_calls may be absent, a present but null recent_calls is still
                // rejected.
                3 -> recentCalls = listOfRecentCallItemAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("recentCalls", "recent_calls", reader)
                4 -> packs = listOfPackInfoAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("packs", "packs", reader)
            }
        }
        reader.endObject()
        // Example: an object holding only user, today, recent_transcripts and packs yields
        // recentCalls as an empty list, while leaving out packs throws missingProperty naming
        // packs.
        return HomeResponse(
            user = user ?: throw Util.missingProperty("user", "user", reader),
            today = today ?: throw Util.missingProperty("today", "today", reader),
            recentTranscripts = recentTranscripts ?: throw Util.missingProperty("recentTranscripts",
                "recent_transcripts", reader),
            recentCalls = recentCalls ?: emptyList(),
            packs = packs ?: throw Util.missingProperty("packs", "packs", reader),
        )
    }

    /**
     * Null is rejected here; nullable use requires the nullSafe wrapper.
     */
    override fun toJson(writer: JsonWriter, value: HomeResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // recent_calls is always written, even when the list is empty, so reading this output back
        // never relies on the default.
        writer.beginObject()
        writer.name("user")
        homeUserAdapter.toJson(writer, value.user)
        writer.name("today")
        todayStatsAdapter.toJson(writer, value.today)
        writer.name("recent_transcripts")
        listOfRecentItemAdapter.toJson(writer, value.recentTranscripts)
        writer.name("recent_calls")
        listOfRecentCallItemAdapter.toJson(writer, value.recentCalls)
        writer.name("packs")
        listOfPackInfoAdapter.toJson(writer, value.packs)
        writer.endObject()
    }
}
