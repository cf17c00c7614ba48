/*
 * Shows one transcript on screen and lets the user copy, share or delete it. onCreate reads the id
 * and source extras and then starts one of two coroutine loads. The local path reads the database
 * and calls the server path when no row exists. Both paths fill the displayed* fields and call
 * renderUi. The button handlers read only those fields, so they do nothing until a load has
 * finished. Only the local path sets localTranscript, and delete needs that field.
 */
package app.telnetia.ui

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.telnetia.R
import app.telnetia.TelnetiaApplication
import app.telnetia.api.ApiClient
import app.telnetia.auth.SessionManager
import app.telnetia.data.Transcript
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ux.TelnetiaUxRuntimeFix
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Detail view for a single transcript.
 *
 * Two load paths:
 *  - **Local**: load the Transcript from Room, falling back to the server if it is missing
 *  - **Server**: load the transcript detail from the API
 *
 * The user can copy, share or delete (local only) the transcript.
 */
class TranscriptDetailActivity : ComponentActivity() {

    private val app: TelnetiaApplication get() = applicationContext as TelnetiaApplication

    /**
     * Set only by the local load path. delete() takes null to mean the transcript came from the
     * server and refuses to delete it.
     */
    private var localTranscript: Transcript? = null
    /**
     * Holds the raw text. Copy and share use it even when the screen shows the no-speech message
     * from displayTextFor. It stays empty until a load succeeds, so earlier taps return at the
     * blank-text checks.
     */
    private var displayedText: String = ""
    private var displayedName: String = ""
    private var displayedSummary: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Failures here are ignored so the screen still opens.
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        runCatching { TelnetiaPushRegistrar.registerNow(this) }
        setContentView(R.layout.activity_transcript_detail)
        applyContentSystemBarPadding()

        // A missing extra gives 0. The check below rejects 0 and any negative id.
        val id = intent.getLongExtra(EXTRA_ID, 0L)
        // A missing source, or any value other than SOURCE_SERVER, takes the local-first path.
        val source = intent.getStringExtra(EXTRA_SOURCE) ?: SOURCE_LOCAL

        Log.i(TAG, "onCreate id=$id source=$source")

        if (id <= 0L) {
            Toast.makeText(this, "Invalid transcript", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        if (source == SOURCE_SERVER) {
            loadFromServer(id)
        } else {
            loadFromLocalThenServer(id)
        }

        // The load coroutines suspend on Dispatchers.IO before they set any displayed field. Taps
        // that come before a load finishes are stopped by the blank-text checks.
        findViewById<Button>(R.id.btn_copy).setOnClickListener { copyText() }
        findViewById<Button>(R.id.btn_share).setOnClickListener { share() }
        findViewById<Button>(R.id.btn_delete).setOnClickListener { delete() }
    }

    private fun loadFromLocalThenServer(id: Long) {
        lifecycleScope.launch {
            // The DAO call runs off the main thread. A null result means no row has this id.
            val t = withContext(Dispatchers.IO) { app.database.transcripts().get(id) }
            if (t != null) {
                localTranscript = t
                displayedName = t.sourceName
                displayedText = t.transcriptText
                displayedSummary = t.summaryText
                // Example: language "en", 42 seconds and 3 credits give the meta line "en · 42s ·
                // 3 credits".
                renderUi(
                    title = t.sourceName,
                    meta = "${t.language} · ${t.durationSeconds}s · ${t.creditsCharged} credits",
                    text = displayTextFor(t.transcriptText),
                    summary = t.summaryText,
                )
            } else {
                // No local row; fall back to server.
                loadFromServer(id)
            }
        }
    }

    private fun loadFromServer(id: Long) {
        lifecycleScope.launch {
            // Loading state — replace text view with a placeholder so the
            // user knows something is happening.
            findViewById<TextView>(R.id.transcript_text).text = "Loading..."

            try {
                val detail = withContext(Dispatchers.IO) {
                    // The bearer header is built on the IO thread together with the request.
                    val auth = SessionManager.bearerHeader(this@TranscriptDetailActivity)
                    ApiClient.api.getTranscriptDetail(auth, id)
                }
                val body = detail.body()
                // A 404 gives "Transcript not found". A 2xx with a null body gives "Transcript
                // response was empty". Any other code, for example 500, gives "Failed to load
                // (500)". In every case the screen closes.
                if (!detail.isSuccessful || body == null) {
                    val msg = when {
                        detail.code() == 404 -> "Transcript not found"
                        detail.isSuccessful -> "Transcript response was empty"
                        else -> "Failed to load (${detail.code()})"
                    }
                    Toast.makeText(this@TranscriptDetailActivity, msg, Toast.LENGTH_LONG).show()
                    finish()
                    return@launch
                }
                // localTranscript is not set here. A transcript shown from the server therefore
                // cannot be deleted, even when the local path fell back to this one.
                displayedName = body.name
                displayedText = body.transcriptText
                displayedSummary = body.summaryText
                renderUi(
                    title = body.name,
                    meta = "${body.language} · ${body.durationSeconds}s · ${body.creditsCharged} credits",
                    text = displayTextFor(body.transcriptText),
                    summary = body.summaryText,
                )
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so the catch below would also catch it.
                // Rethrowing it keeps a cancellation, such as when the activity is destroyed, from
                // being shown as a connection error.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Server fetch failed", e)
                Toast.makeText(this@TranscriptDetailActivity, "Connection error", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    private fun renderUi(title: String, meta: String, text: String, summary: String?) {
        findViewById<TextView>(R.id.title).text = title
        findViewById<TextView>(R.id.meta).text = meta
        findViewById<TextView>(R.id.transcript_text).text = text

        val summaryView = findViewById<TextView>(R.id.summary_text)
        val summaryLabel = findViewById<TextView>(R.id.summary_label)
        // A null or blank summary hides both the label and the text view.
        if (!summary.isNullOrBlank()) {
            summaryView.visibility = View.VISIBLE
            summaryLabel.visibility = View.VISIBLE
            summaryView.text = summary
        } else {
            summaryView.visibility = View.GONE
            summaryLabel.visibility = View.GONE
        }
    }

    private fun copyText() {
        if (displayedText.isBlank()) return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Transcript", displayedText))
        Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
    }

    private fun share() {
        if (displayedText.isBlank()) return
        val sb = StringBuilder()
        // Example: name "Call", summary "Hi" and text "Hello" build "--- Call ---\n\nSummary:
        // Hi\n\nHello\n".
        sb.append("--- ").append(displayedName).append(" ---").append('\n')
        if (!displayedSummary.isNullOrBlank()) {
            sb.append("\nSummary: ").append(displayedSummary).append("\n").append('\n')
        }
        sb.append(displayedText).append('\n')
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, displayedName)
            putExtra(Intent.EXTRA_TEXT, sb.toString())
        }
        startActivity(Intent.createChooser(send, "Share transcript"))
    }

    private fun delete() {
        // Copying the field into a local value lets the dialog lambda use it as non-null.
        val local = localTranscript
        if (local == null) {
            Toast.makeText(this, "Server-only transcripts can't be deleted from app", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Delete transcript?")
            .setMessage("This removes the transcript from your device. The original audio file is not deleted.")
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch {
                    // The row is deleted by its id on the IO thread. The screen closes only after
                    // the delete returns.
                    withContext(Dispatchers.IO) { app.database.transcripts().delete(local.id) }
                    finish()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * True when the text is null, blank, or has fewer than three characters
     * left after removing whitespace and punctuation.
     */
    private fun isDegenerateTranscript(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return true
        // Example: "Uh." becomes "Uh", which has length 2 and counts as degenerate. "Hi there"
        // becomes "Hithere", which has length 7 and is shown as is.
        val tokenized = raw.replace(Regex("[\\s\\p{Punct}]"), "")
        return tokenized.length < 3
    }

    private fun displayTextFor(raw: String?): String =
        if (isDegenerateTranscript(raw)) {
            "Couldn't detect clear speech in this recording. Try again in a quieter environment, or closer to the microphone."
        } else {
            // raw cannot be null here, because a null raw counts as degenerate. The elvis operator
            // only satisfies the type checker.
            raw ?: ""
        }

    companion object {
        /**
         * Callers must put the id as a Long extra. getLongExtra does not find an Int or String
         * value and returns 0, so the id is rejected.
         */
        const val EXTRA_ID = "transcript_id"
        const val EXTRA_SOURCE = "source"
        const val SOURCE_LOCAL = "local"
        const val SOURCE_SERVER = "server"
        private const val TAG = "TranscriptDetail"
    }
}
