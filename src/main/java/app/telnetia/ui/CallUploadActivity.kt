/*
 * Lets the user pick an audio file, copies it into the cache directory, uploads it as a multipart
 * "audio" part, then polls the server until the call's analysis is done, has failed three times,
 * or 60 polls have passed. beginUpload drives the whole flow in one lifecycleScope coroutine. It
 * switches to Dispatchers.IO for the file copy and network calls and comes back to the main thread
 * for UI updates through setStage and markStep. Every error path ends in failAndFinish, which
 * shows a toast and closes the screen. Success opens SummariesActivity with the call id.
 */
package app.telnetia.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import app.telnetia.api.ApiClient
import app.telnetia.auth.SessionManager
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ux.TelnetiaUxRuntimeFix

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class CallUploadActivity : FragmentActivity() {

    /**
     * Registered as a property initializer because the Activity Result API needs registration
     * before the activity reaches STARTED. A null uri, as when the user cancels the picker, does
     * nothing.
     */
    private val picker: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> uri?.let { beginUpload(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Failures in system bar setup and push registration are swallowed, so the upload screen
        // still opens without them.
        try {
            TelnetiaUxRuntimeFix.applySafeSystemBars(this)
        } catch (ignored: Throwable) {
        }
        try {
            TelnetiaPushRegistrar.registerNow(this)
        } catch (ignored: Throwable) {
        }
        setContentView(app.telnetia.R.layout.activity_call_upload)
        applyContentSystemBarPadding()
        findViewById<View>(app.telnetia.R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(app.telnetia.R.id.btn_pick_audio).setOnClickListener {
            picker.launch("audio/*")
        }
    }

    /**
     * Swaps the pick panel for the processing panel, then runs the workflow. lifecycleScope
     * cancels the job when the activity is destroyed.
     */
    private fun beginUpload(uri: Uri) {
        findViewById<View>(app.telnetia.R.id.scroll_pick).visibility = View.GONE
        findViewById<View>(app.telnetia.R.id.processing_panel).visibility = View.VISIBLE
        setStage("Uploading...", "Sending audio to Telnetia", 8)
        markStep("upload", active = true)

        lifecycleScope.launch {
            try {
                val displayName = queryDisplayName(uri)
                    ?: "recording_${System.currentTimeMillis()}.m4a"
                // The display name becomes the multipart file name. For example, "Sales
                // call/ä.mp3" becomes "Sales call__.mp3". It is cut to 180 chars, and a blank
                // result falls back to a timestamped default.
                val safeDisplayName = displayName
                    .replace(Regex("[\\/\r\n]"), "_")
                    .replace(Regex("[^A-Za-z0-9._ -]"), "_")
                    .take(180)
                    .ifBlank { "recording_${System.currentTimeMillis()}.m4a" }

                // Spaces are replaced here too and the name is cut to 120 chars, so "Sales
                // call__.mp3" is staged as "stage_<millis>_Sales_call__.mp3".
                val staged = File(cacheDir, "stage_${System.currentTimeMillis()}_${safeDisplayName.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)}")
                withContext(Dispatchers.IO) {
                    // If openInputStream returns null, nothing is written and the file never
                    // exists, so the check below catches it.
                    contentResolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(staged).use { output -> input.copyTo(output, 256 * 1024) }
                    }
                }
                // This also rejects a source that opened but held zero bytes.
                if (!staged.exists() || staged.length() == 0L) {
                    failAndFinish("Could not read selected audio file")
                    return@launch
                }

                // The MIME type comes from the sanitized name's extension, not from the content
                // resolver.
                val mime = mimeForName(safeDisplayName)
                val body = staged.asRequestBody(mime.toMediaTypeOrNull())
                val part = MultipartBody.Part.createFormData("audio", safeDisplayName, body)
                // If the call throws, the exception still reaches the outer catches after the
                // finally has run.
                val resp = try {
                    withContext(Dispatchers.IO) {
                        ApiClient.api.callUpload(SessionManager.bearerHeader(this@CallUploadActivity), part)
                    }
                } finally {
                    // The staged copy is removed once the upload call returns or throws, whatever
                    // the response code.
                    staged.delete()
                }
                // 413, 401 and 402 get specific messages; every other non-2xx code is shown as a
                // number.
                if (!resp.isSuccessful) {
                    val msg = when (resp.code()) {
                        413 -> "Audio file too large (max 50 MB)"
                        401 -> "Session expired — please log in again"
                        402 -> "Out of credits — top up to continue"
                        else -> "Upload failed (${resp.code()})"
                    }
                    failAndFinish(msg)
                    return@launch
                }

                // A missing body and a callId of 0 are both treated as failure.
                val callId = resp.body()?.callId ?: 0L
                if (callId == 0L) {
                    failAndFinish("Server returned no call id")
                    return@launch
                }

                markStep("upload", completed = true)
                setStage("Transcribing with AI...", "This usually takes 15–40 seconds", 28)
                markStep("transcribe", active = true)

                // Up to 60 polls 3 seconds apart, about three minutes, before the timeout message.
                // A response with a null body is skipped without touching failCount, and
                // unrecognised status strings are ignored.
                var finished = false
                var failCount = 0
                for (i in 0 until 60) {
                    delay(3000)
                    val statusResponse = withContext(Dispatchers.IO) {
                        ApiClient.api.callStatus(SessionManager.bearerHeader(this@CallUploadActivity), callId)
                    }
                    val statusBody = statusResponse.body() ?: continue
                    when (statusBody.status) {
                        "processing" -> {
                            // Any "processing" reply resets the counter, so giving up needs three
                            // "failed" replies with no "processing" between them.
                            failCount = 0
                            when {
                                // The progress shown depends on the poll index. Polls 0–3 show
                                // 35–47%, polls 4–9 show 56–76%, and from poll 10 it is 80% plus 2
                                // per poll, capped at 94 (reached at i=17).
                                i < 4 -> {
                                    setStage("Transcribing with AI...", "Cleaning audio and converting speech to text", 35 + i * 4)
                                }
                                i < 10 -> {
                                    // Re-marking already completed steps on later polls is
                                    // harmless, because markStep only rewrites text and color.
                                    markStep("transcribe", completed = true)
                                    markStep("emotion", active = true)
                                    setStage("Analyzing emotion and intent...", "Reading the tone of the conversation", 56 + (i - 4) * 4)
                                }
                                else -> {
                                    markStep("emotion", completed = true)
                                    markStep("predict", active = true)
                                    setStage("Calculating success probability...", "Almost there", kotlin.math.min(94, 80 + (i - 10) * 2))
                                }
                            }
                        }
                        "done" -> {
                            markStep("transcribe", completed = true)
                            markStep("emotion", completed = true)
                            markStep("predict", completed = true)
                            setStage("Summaries ready", "Opening your Telnetia report", 100)
                            // The activity finishes right after starting the report, so Back does
                            // not return to this progress screen.
                            startActivity(Intent(this@CallUploadActivity, SummariesActivity::class.java).apply {
                                putExtra("call_id", callId)
                            })
                            finish()
                            finished = true
                            break
                        }
                        "failed" -> {
                            failCount += 1
                            val errStr = statusBody.error ?: "unknown"
                            android.util.Log.w("CallUpload", "server returned failed (${failCount}/3): ${errStr}")
                            if (failCount >= 3) {
                                // A null or blank error becomes "provider unavailable"; otherwise
                                // the first 120 characters are shown.
                                val shortErr = statusBody.error?.take(120)?.ifBlank { "provider unavailable" } ?: "provider unavailable"
                                android.util.Log.e("CallUpload", "giving up after 3 failed polls: $shortErr")
                                failAndFinish("Analysis failed ($shortErr). Your credits were not charged.")
                                finished = true
                                break
                            }
                        }
                    }
                }
                // Reached only when all 60 polls ran without "done" or a third "failed".
                if (!finished) {
                    failAndFinish("Timed out — check history later")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: java.net.UnknownHostException) {
                android.util.Log.w("CallUpload", "no network", e)
                failAndFinish("No internet connection. Check your connection and try again.")
            } catch (e: java.net.SocketTimeoutException) {
                android.util.Log.w("CallUpload", "timeout", e)
                failAndFinish("The upload timed out. Please try again.")
            } catch (e: Exception) {
                android.util.Log.e("CallUpload", "unexpected", e)
                failAndFinish("Workflow failed. Check network/server/login/credits and try again.. Please try again.")
            }
        }
    }


    /**
     * Leaving percent at its default of -1 updates only the texts and keeps the bar where it was.
     * Other values are clamped to 0–100. The percent views are looked up as nullable, so a layout
     * without them is tolerated.
     */
    private fun setStage(title: String, sub: String, percent: Int = -1) {
        findViewById<TextView>(app.telnetia.R.id.tv_stage).text = title
        findViewById<TextView>(app.telnetia.R.id.tv_substage).text = sub
        if (percent >= 0) {
            val p = percent.coerceIn(0, 100)
            findViewById<TextView?>(app.telnetia.R.id.tv_processing_percent)?.text = "$p%"
            findViewById<ProgressBar?>(app.telnetia.R.id.processing_bar)?.progress = p
        }
    }

    /**
     * Unknown names return without changing anything. completed takes priority over active, and
     * with neither set the step shows a hollow circle in the tertiary color.
     */
    private fun markStep(name: String, active: Boolean = false, completed: Boolean = false) {
        val (tvId, label) = when (name) {
            "upload"     -> app.telnetia.R.id.step_upload     to "Upload audio"
            "transcribe" -> app.telnetia.R.id.step_transcribe to "Transcribe with AI"
            "emotion"    -> app.telnetia.R.id.step_emotion    to "Analyze emotion and intent"
            "predict"    -> app.telnetia.R.id.step_predict    to "Calculate success probability"
            else -> return
        }
        val symbol = when {
            completed -> "✓"
            active -> "●"
            else -> "○"
        }
        val tv = findViewById<TextView>(tvId)
        tv.text = "$symbol  $label"
        tv.setTextColor(getColor(
            if (active || completed) app.telnetia.R.color.text_primary
            else app.telnetia.R.color.text_tertiary))
    }

    /**
     * Skipped once the activity is already finishing or destroyed, so a late failure never toasts
     * or finishes a second time.
     */
    private fun failAndFinish(msg: String) {
        if (!isFinishing && !isDestroyed) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Returns null when the cursor is null, has no rows, lacks the column, or the query throws;
     * the caller then uses its timestamped default.
     */
    private fun queryDisplayName(uri: Uri): String? {
        return try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (idx >= 0) cursor.getString(idx) else null
                    } else {
                        null
                    }
                }
        } catch (e: Exception) {
            android.util.Log.w("CallUpload", "DISPLAY_NAME query failed", e)
            null
        }
    }

    private fun mimeForName(name: String): String =
        when (name.substringAfterLast('.', "").lowercase()) {
            "mp3"  -> "audio/mpeg"
            "m4a"  -> "audio/mp4"
            "aac"  -> "audio/mp4"
            "wav"  -> "audio/wav"
            "ogg", "opus" -> "audio/ogg"
            "amr"  -> "audio/amr"
            "3gp"  -> "audio/3gpp"
            "flac" -> "audio/flac"
            else   -> "audio/*"
        }
}
