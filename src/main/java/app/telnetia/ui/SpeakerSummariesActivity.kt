/*
 * Shows per-speaker talk share and turn counts for one transcript. onCreate works out the
 * transcript id from the launching intent and starts load on a scope owned by the activity. load
 * fetches the JSON on the IO dispatcher, then builds one row per speaker back on the main thread.
 * showError reveals the placeholder with a message when there is no id, when the server sends a
 * "detail" field, or when any step fails. onDestroy cancels the scope, so a load still in flight
 * stops before it touches views.
 */
package app.telnetia.ui

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import app.telnetia.R
import app.telnetia.auth.SessionManager
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.util.V2Anim
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ui.util.applyTelnetiaEdgeToEdge
import app.telnetia.ux.TelnetiaUxRuntimeFix
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.Locale
import app.telnetia.util.TelnetiaDomain

class SpeakerSummariesActivity : ComponentActivity() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, and the Main
     * dispatcher makes load resume on the UI thread after each withContext.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val client = OkHttpClient()

    override fun onCreate(s: Bundle?) {
        applyTelnetiaEdgeToEdge()

        super.onCreate(s)
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        runCatching { TelnetiaPushRegistrar.registerNow(this) }

        setContentView(R.layout.activity_speaker_insights)
        applyContentSystemBarPadding()

        val root = findViewById<View>(R.id.speakerRoot)
        V2Anim.fadeUp(root, 400L, 0L)

        findViewById<View>(R.id.btnBack).setOnClickListener {
            V2Anim.pressBounce(it)
            it.postDelayed({ finish() }, 100)
        }

        // The transcript_id string extra wins. Otherwise call_id is used only if it is above zero,
        // since an absent extra reads as -1; for example, call_id 42 becomes "42". If neither
        // applies, the id is an empty string, which the blank check rejects.
        val transcriptId = intent.getStringExtra("transcript_id")
            ?: intent.getLongExtra("call_id", -1L).takeIf { it > 0 }?.toString()
            ?: ""

        if (transcriptId.isBlank()) {
            showError("Open speaker insights from a processed transcript.")
            return
        }

        scope.launch { load(transcriptId) }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun load(tid: String) {
        try {
            val body = withContext(Dispatchers.IO) {
                val req = Request.Builder()
                    .url("${TelnetiaDomain.API_BASE_URL.trimEnd('/')}/api/mobile/speakers/$tid")
                    .apply {
                        val auth = SessionManager.bearerHeader(this@SpeakerSummariesActivity)
                        if (auth.isNotBlank()) addHeader("Authorization", auth)
                    }.build()
                // The response is closed by use after its body is read, and a null body becomes an
                // empty string, which JSONObject fails to parse, so control lands in the catch
                // block.
                client.newCall(req).execute().use { it.body?.string().orEmpty() }
            }

            val json = JSONObject(body)
            // A top-level "detail" key is shown verbatim as the message, and the speaker list is
            // not drawn.
            if (json.has("detail")) {
                showError(json.getString("detail"))
                return
            }

            val arr = json.getJSONArray("speakers")
            val container = findViewById<LinearLayout>(R.id.speakersList)
            // Old rows are cleared first, so running load again replaces the list instead of
            // appending to it.
            container.removeAllViews()

            findViewById<View>(R.id.placeholder).visibility = View.GONE

            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val row = layoutInflater.inflate(R.layout.row_speaker_stat, container, false)

                // The label comes only from the speaker's position in the array, counted from 1,
                // so the first entry reads "Speaker 1".
                row.findViewById<TextView>(R.id.spkLabel).text = "Speaker ${i + 1}"

                // A missing talk_pct shows as "0%". With no decimals, 37.6 rounds to "38%", and
                // Locale.US keeps the digits and sign the same on every device locale.
                val pct = obj.optDouble("talk_pct", 0.0)
                row.findViewById<TextView>(R.id.spkPct).text =
                    String.format(Locale.US, "%.0f%%", pct)

                val turns = obj.optInt("turns", 0)
                row.findViewById<TextView>(R.id.spkTurns).text = "$turns turns"

                container.addView(row)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that a scope cancelled in onDestroy ends the coroutine
            // instead of being logged and shown as a load error.
            if (e is kotlinx.coroutines.CancellationException) throw e
            Log.w("SpeakerSummaries", "Failed to load speaker data", e)
            showError("Couldn't load speaker insights. Please try again.")
        }
    }

    /**
     * Only the placeholder and its message change here; rows already added to speakersList stay on
     * screen.
     */
    private fun showError(msg: String) {
        findViewById<View>(R.id.placeholder).visibility = View.VISIBLE
        findViewById<TextView>(R.id.errorText).text = msg
    }
}
