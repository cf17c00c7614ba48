package app.telnetia.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import app.telnetia.R
import app.telnetia.TelnetiaApplication
import app.telnetia.api.ApiClient
import app.telnetia.auth.SessionManager
import app.telnetia.data.Transcript
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ui.components.WaveformView
import app.telnetia.util.SilentCatch
import app.telnetia.ux.TelnetiaUxRuntimeFix

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Records audio (or picks an existing audio file) and uploads it for transcription.
 *
 * Codec fallback chain (in order):
 *   1. AAC 16kHz 64kbps
 *   2. AAC 8kHz 32kbps
 *   3. AMR_NB 12.2kbps
 *   If all fail → show "use Upload instead".
 *
 * Files over 50 MB are rejected before upload in uploadAndTranscribe().
 */
class RecordActivity : ComponentActivity() {

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var isRecording = false
    /**
     * Set by onStop just before it stops the recording, and cleared again by each successful codec
     * start or picked-file upload. After an upload succeeds it is checked to skip opening the
     * transcript screen.
     */
    @Volatile private var stopRequestedBecauseHidden = false

    private lateinit var btnRecord: Button
    private lateinit var btnUpload: Button
    private lateinit var chrono: Chronometer
    private lateinit var status: TextView
    private lateinit var waveform: WaveformView
    private lateinit var micRing: View
    private lateinit var completionOverlay: LinearLayout

    private val handler = Handler(Looper.getMainLooper())
    private var ampPoller: Runnable? = null
    private var ringAnim: Runnable? = null
    private var stageJob: Job? = null

    val app: TelnetiaApplication
        get() = applicationContext as TelnetiaApplication

    // Safety: auto-stop recording after 30 minutes
    private val maxRecordHandler = Handler(Looper.getMainLooper())
    private val maxRecordRunnable = Runnable {
        // The guard makes a late firing harmless if the recording has already ended.
        if (isRecording) {
            Toast.makeText(this, "Max recording length 30 min reached. Stopping and uploading.", Toast.LENGTH_LONG).show()
            stopRecording()
        }
    }
    /** File picker — registered once in property init so it's safe. */
    private val pickAudioLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? -> if (uri != null) { try { contentResolver.takePersistableUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch(e: Throwable) { SilentCatch.record(e) }; copyAndUpload(uri) } }

    // ── lifecycle ──────────────────────────────────────────────────────────

    override fun onCreate(s: android.os.Bundle?) {
        super.onCreate(s)
        try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}
        try { TelnetiaPushRegistrar.registerNow(this) } catch (_: Throwable) {}
        setContentView(R.layout.activity_record)
        applyContentSystemBarPadding()

        btnRecord         = findViewById(R.id.btn_record)
        btnUpload         = findViewById(R.id.btn_upload)
        chrono            = findViewById(R.id.chrono)
        status            = findViewById(R.id.tv_status)
        waveform          = findViewById(R.id.waveform)
        micRing           = findViewById(R.id.micRing)
        completionOverlay = findViewById(R.id.completionOverlay)

        // Record button — startRecordingWithFallback() tries AAC → AMR_NB → upload-only
        if (intent.getStringExtra("mode") == "upload") { btnRecord.visibility = View.GONE; btnUpload.text = "Choose audio file"; btnUpload.setOnClickListener { pickFile() }; status.text = "Upload an existing audio file" } else { btnRecord.setOnClickListener { toggleRecord() }; btnUpload.setOnClickListener { pickFile() } }

        if (!SessionManager.isLoggedIn(this)) {
            Toast.makeText(this, "Please sign in first", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    // ── record ─────────────────────────────────────────────────────────────

    data class Codec(val label: String, val format: Int, val encoder: Int,
                     val sampleRate: Int, val bitRate: Int, val ext: String)

    /**
     * The order matters because the first codec that prepares and starts wins. Over the 30-minute
     * cap, 64000 bps × 1800 s / 8 = 14,400,000 bytes (about 13.7 MB), 32 kbps gives about 6.9 MB,
     * and 12.2 kbps gives about 2.6 MB. Each is well under the 50 MB upload limit.
     */
    private val codecChain = listOf(
        Codec("AAC 16kHz", MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, 16000, 64000, "m4a"),
        Codec("AAC 8kHz",  MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC,  8000, 32000, "m4a"),
        Codec("AMR_NB",    MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.AudioEncoder.AMR_NB, 8000, 12200, "3gp")
    )

    private fun toggleRecord() {
        if (isRecording) {
            // Stop and Transcribe
            stopRecording()
        } else {
            // Start recording
            startRecordingWithFallback()
        }
    }

    private fun startRecordingWithFallback() {
        // Ensure mic permission before trying codecs
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Returns at once. The answer arrives in onRequestPermissionsResult under request code
            // 401, which restarts the chain if permission was granted.
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.RECORD_AUDIO), 401)
            return
        }
        // Try each codec in the fallback chain — stop at first success
        for (codec in codecChain) {
            // On success, tryCodec has already set recorder, outputFile and isRecording, so this
            // returns without touching the UI again.
            if (tryCodec(codec)) { Log.i("RecordActivity", "Recording: ${codec.label}"); return }
        }
        // All codecs failed — show upload as primary fallback
        status.text = "Recorder not supported. Use Upload instead."
        Toast.makeText(this, "Using file upload as fallback", Toast.LENGTH_LONG).show()
        btnRecord.visibility = View.GONE
        btnUpload.text = "Upload audio file"
    }

    private fun tryCodec(codec: Codec): Boolean {
        val dir = File(cacheDir, "recordings").apply { mkdirs() }
        outputFile = File(dir, "rec_${System.currentTimeMillis()}.${codec.ext}")
        return try {
            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
            // MediaRecorder requires this order: source, then format, then encoder and its
            // settings, then output file, then prepare() and start(). Calling these out of order
            // throws, which would make the codec look unsupported.
            recorder!!.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(codec.format)
                setAudioEncoder(codec.encoder)
                setAudioEncodingBitRate(codec.bitRate)
                setAudioSamplingRate(codec.sampleRate)
                setOutputFile(outputFile?.absolutePath)
                prepare()
                start()
            }
            isRecording = true

            // Safety: stop recording after 30 minutes max
            stopRequestedBecauseHidden = false
            // 30 × 60 × 1000 = 1,800,000 ms. The timer is cancelled first thing in stopRecording
            // so it cannot fire a second stop.
            maxRecordHandler.postDelayed(maxRecordRunnable, 30 * 60 * 1000L)
            chrono.base = android.os.SystemClock.elapsedRealtime(); chrono.start()
            waveform.visibility = View.VISIBLE
            btnRecord.text  = "■  Stop & Transcribe"
            btnRecord.backgroundTintList = android.content.res.ColorStateList.valueOf(0xFFEF4444.toInt())
            status.text     = "Recording (${codec.label}) — speak clearly"
            btnUpload.isEnabled = false
            startAmplitudePolling()
            startRingPulse()
            true
        } catch (e: Exception) {
            Log.w("RecordActivity", "Codec ${codec.label} failed: ${e.message}")
            try { recorder?.release() } catch (e1: Exception) { SilentCatch.record(e1) }
            recorder = null; outputFile = null
            false
        }
    }

    private fun startAmplitudePolling() {
        ampPoller = object : Runnable {
            override fun run() {
                // Polls every 50 ms (20 samples a second). The loop ends on its own once
                // isRecording is false, because it stops rescheduling itself.
                try { recorder?.let { waveform.pushAmplitude(it.maxAmplitude) } } catch (e: Exception) { SilentCatch.record(e) }
                if (isRecording) handler.postDelayed(this, 50)
            }
        }
        handler.post(ampPoller!!)
    }

    private fun startRingPulse() {
        ringAnim = object : Runnable {
            var big = true
            override fun run() {
                if (!isRecording) return
                val s = if (big) 1.15f else 1.0f
                // The scale alternates between 1.15 and 1.0 every 750 ms, so one full pulse takes
                // 1.5 s. The next step is chained from the animation's end action rather than a
                // timer, so steps never overlap.
                micRing.animate().scaleX(s).scaleY(s).setDuration(750)
                    .withEndAction { big = !big; if (isRecording) handler.postDelayed(this, 0) }
                    .start()
            }
        }
        handler.post(ringAnim!!)
    }

    private fun stopRecording() {
        maxRecordHandler.removeCallbacks(maxRecordRunnable)
        val f = outputFile
        var stopOk = false
        // MediaRecorder.stop() can throw RuntimeException when stop comes before
        // the encoder has produced any frames. Swallow it here and let the
        // file-validity check at the end decide whether to upload or not.
        try {
            recorder?.stop()
            stopOk = true
        } catch (e: Exception) {
            Log.w("RecordActivity", "Recorder stop failed or recording was too short: ${e.message}")
        } finally {
            try { recorder?.release() } catch (e: Exception) { SilentCatch.record(e) }
            recorder = null
        }
        // The poller and ring pulse check this flag to stop rescheduling. The explicit
        // removeCallbacks below also drops any run that is already queued.
        chrono.stop(); isRecording = false
        ampPoller?.let { handler.removeCallbacks(it) }
        ringAnim?.let  { handler.removeCallbacks(it) }
        micRing.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
        // Only treat the file as a real recording if the file exists, is larger
        // than 1 KB, AND the stop() call didn't throw.
        val validFile = f?.takeIf { stopOk && it.exists() && it.length() > 1024L }
        if (validFile != null) {
            showCompletionThenUpload(validFile)
        } else {
            // Clean up the partial file so it doesn't accumulate
            // in the recordings cache dir across failed attempts.
            if (f != null) {
                try { f.delete() } catch (e: Throwable) { SilentCatch.record(e) }
            }
            Toast.makeText(this, "Recording was too short or could not be saved. Please try again.", Toast.LENGTH_LONG).show()
            resetUI()
        }
        // Cleared so a later stop cannot reuse or delete a file that has already been handed to
        // upload.
        outputFile = null
    }

    private fun showCompletionThenUpload(file: File) {
        completionOverlay.visibility = View.VISIBLE
        completionOverlay.alpha = 1f
        completionOverlay.animate().alpha(1f).setDuration(300).start()
        val check = findViewById<TextView>(R.id.completeIcon)
        check.scaleX = 0f; check.scaleY = 0f
        check.animate().scaleX(1f).scaleY(1f)
            .setInterpolator(android.view.animation.OvershootInterpolator(2f))
            .setDuration(450).start()
        // The upload starts immediately; the overlay animations run alongside it.
        uploadAndTranscribe(file)
    }

    // ── upload ─────────────────────────────────────────────────────────────

    private fun pickFile() {
        // Launching the picker can throw (e.g. ActivityNotFoundException when no
        // document picker is available). Log it and show a message instead of
        // crashing the screen.
        try {
            pickAudioLauncher.launch(arrayOf("audio/*"))
        } catch (e: Exception) {
            Toast.makeText(this, "Cannot open picker: ${e.message?.take(60)}", Toast.LENGTH_LONG).show()
            Log.e("RecordActivity", "pickFile crash", e)
        }
    }

    /**
     * Copies the picked Uri into the cacheDir as a temp file with an extension
     * taken from its MIME type, OR returns null if the Uri can't be opened or
     * the copy is empty.
     */
    private fun copyToCache(uri: Uri): File? {
        // Derive the extension from the actual MIME type, defaulting to m4a.
        val mime = contentResolver.getType(uri)
        // For example, "audio/mpeg" gives "mpeg" and "audio/x-m4a" gives "x-m4a". The result is
        // capped at 12 characters, and a null MIME type falls back to "m4a".
        val ext = mime?.substringAfter("/")?.take(12) ?: "m4a"
        val dir = cacheDir
        // createTempFile adds a unique part between the prefix and the suffix, so picking the same
        // file twice does not collide.
        val tempFile = File.createTempFile("upload_", ".$ext", dir)
        val stream = contentResolver.openInputStream(uri) ?: run {
            // openInputStream returns null if the Uri isn't readable at all
            try { tempFile.delete() } catch (e: Throwable) { SilentCatch.record(e) }
            return null
        }
        stream.use { input ->
            tempFile.outputStream().use { out -> input.copyTo(out) }
        }
        // An empty copy is treated like an unreadable Uri: the file is deleted and null is
        // returned.
        if (tempFile.length() <= 0) {
            try { tempFile.delete() } catch (e: Throwable) { SilentCatch.record(e) }
            return null
        }
        return tempFile
    }

    private fun copyAndUpload(uri: Uri) {
        stopRequestedBecauseHidden = false
        lifecycleScope.launch {
            try {
                // Only the copy runs on the IO dispatcher. The null check and the UI calls after
                // it run back on the main thread.
                val file: File? = withContext(Dispatchers.IO) { copyToCache(uri) }
                if (file == null) {
                    Toast.makeText(
                        this@RecordActivity,
                        "Could not read selected audio. Please choose another file.",
                        Toast.LENGTH_LONG
                    ).show()
                    return@launch
                }
                // showCompletionThenUpload shows the completion overlay and then
                // calls uploadAndTranscribe(file), which applies the 50 MB size
                // cap and performs the actual upload.
                showCompletionThenUpload(file)
            } catch (e: Exception) {
                Toast.makeText(this@RecordActivity, "Upload preparation failed: ${e.message?.take(80)}", Toast.LENGTH_LONG).show()
                Log.e("RecordActivity", "copyAndUpload failed", e)
            }
        }
    }

    private fun uploadAndTranscribe(file: File) {
    // Client-side file size guard
    val sizeMb = file.length() / (1024.0 * 1024.0)
    if (sizeMb > 50) {
        Toast.makeText(this, "Max 50 MB per file (${String.format("%.1f", sizeMb)} MB). Split your audio and upload separately.", Toast.LENGTH_LONG).show()
            // showCompletionThenUpload has already shown the overlay, so it has to be hidden again
            // here.
            try { findViewById<View>(R.id.completionOverlay)?.visibility = View.GONE } catch (e: Throwable) { SilentCatch.record(e) }
            try { file.delete() } catch (e: Throwable) { SilentCatch.record(e) }
        return
    }

    // The stage labels are timed and do not reflect real progress. They are cancelled as soon as a
    // response or an error comes back.
    runStageProgression(file)

    lifecycleScope.launch {
        try {
            val bearer = SessionManager.bearerHeader(this@RecordActivity)
            val mp = MultipartBody.Part.createFormData(
                "audio", file.name, file.asRequestBody("audio/*".toMediaType())
            )
                val txt = "text/plain".toMediaType()
                Log.d("Transcribe","URL=" + ApiClient.api.javaClass.simpleName + " file=" + file.name + " size=" + file.length() + " token_present=" + bearer.isNotEmpty())
                val resp = withContext(Dispatchers.IO) {
                ApiClient.api.transcribe(
                    bearer, mp,
                    "manual_record".toRequestBody(txt),
                    file.absolutePath.toRequestBody(txt),
                    "0".toRequestBody(txt),
                    (if (app.prefs.summaryEnabled) "1" else "0").toRequestBody(txt)
                )
            }

            stopStageProgression()
            val body = resp.body()
            if (resp.isSuccessful && body != null && body.ok) {
                // The local row id returned by the insert is passed along with the server id to
                // the next screen.
                val localId = withContext(Dispatchers.IO) {
                    app.database.transcripts().insert(Transcript(
                        serverId       = body.transcriptId,
                        sourcePath     = file.absolutePath,
                        sourceName     = file.name,
                        sourceType     = "manual_record",
                        durationSeconds = body.durationSeconds,
                        transcriptText = body.transcript,
                        summaryText    = body.summary,
                        language       = body.language,
                        creditsCharged = body.creditsCharged,
                        synced         = true
                    ))
                }
                // The transcript is stored either way. The app only navigates away when the user
                // is still on this screen and the recording was not stopped by leaving it.
                if (!stopRequestedBecauseHidden && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing && !isDestroyed) {
                    findViewById<TextView>(R.id.completeStatus).text = "Done ✓ Opening AI Coach Report..."
                    handler.postDelayed({
                        // Checked again because the activity may have stopped or finished during
                        // the 1500 ms wait.
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing && !isDestroyed) {
                            startActivity(
                                Intent(this@RecordActivity, CallTranscriptV2Activity::class.java)
                                    .putExtra("call_id", body.transcriptId)
                                    .putExtra("local_id", localId)
                            )
                            finish()
                        }
                    }, 1500)
                } else {
                    Log.i("RecordActivity", "Transcript saved while activity was not visible; skipping auto-open. localId=" + localId + " serverId=" + body.transcriptId)
                }
            } else if (resp.code() == 402) {
                findViewById<TextView>(R.id.completeStatus).text = "Out of credits — tap Buy credits on Home"
                // The message stays up for 2 s before the overlay is hidden and the buttons are
                // re-enabled.
                completionOverlay.postDelayed({ completionOverlay.visibility = View.GONE; resetUI() }, 2000)
            } else {
                findViewById<TextView>(R.id.completeStatus).text = "Failed: HTTP ${resp.code()}"
                completionOverlay.postDelayed({ completionOverlay.visibility = View.GONE; resetUI() }, 2000)
            }
        } catch (e: Exception) {
            stopStageProgression()
            findViewById<TextView>(R.id.completeStatus).text =
                "Error: ${e.message?.take(60)}"
            completionOverlay.postDelayed({ completionOverlay.visibility = View.GONE; resetUI() }, 2000)
        }
    }
}

    private fun runStageProgression(file: File) {
        // Cancels any earlier sequence so two sets of labels cannot interleave on the same
        // TextView.
        stageJob?.cancel()
        val statusTv = findViewById<TextView>(R.id.completeStatus) ?: return
        stageJob = lifecycleScope.launch {
            try {
                statusTv.text = "Uploading audio (${file.length() / 1024} KB)..."
                // The three waits add up to 17 s before "Saving report..." appears, and that label
                // then stays until the job is cancelled.
                delay(4_000)  // Stage 1 — Upload ~4s
                statusTv.text = "Transcribing speech..."
                delay(6_000)  // Stage 2 — Transcribe ~6s
                statusTv.text = "Analyzing for insights..."
                delay(7_000)  // Stage 3 — Analyze ~7s
                statusTv.text = "Saving report..."
                // Stage 4 holds until the progression is stopped
            } catch (_: CancellationException) { /* progression cancelled — stop the labels */ }
        }
    }

    private fun stopStageProgression() { stageJob?.cancel(); stageJob = null }

    private fun resetUI() {
        btnRecord.text = "🎤  Record"
        btnRecord.backgroundTintList = android.content.res.ColorStateList.valueOf(0xFF3B82F6.toInt())
        btnRecord.isEnabled = true; btnUpload.isEnabled = true
        status.text = "Tap record to start"
        waveform.visibility = View.INVISIBLE
    }

    /**
     * Intercept back navigation and stop any active recording instead of
     * leaving the screen, with a Toast telling the user it was stopped.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back while recording stops and uploads instead of leaving. A second back press, once
        // recording has stopped, leaves normally.
        if (isRecording) {
            Toast.makeText(this, "Recording stopped safely before leaving.", Toast.LENGTH_SHORT).show()
            stopRecording()
            // Don't finish() automatically — let the user see the upload UI
            return
        }
        super.onBackPressed()
    }

    /**
     * If the activity is stopped (not for a configuration change) while we
     * were recording, stop and save the recording before super.onStop() runs.
     */
    override fun onStop() {
        // Configuration changes such as rotation are excluded. Otherwise the recording is stopped
        // and uploaded before super.onStop().
        if (isRecording && !isChangingConfigurations) {
            stopRequestedBecauseHidden = true
            Toast.makeText(this, "Recording stopped because Telnetia left the visible recording screen.", Toast.LENGTH_LONG).show()
            stopRecording()
        }
        super.onStop()
    }

    /**
     * Defensive: remove pending callbacks, cancel the stage job and release
     * any stray MediaRecorder reference when the activity is destroyed.
     */
    override fun onDestroy() {
        // The handler callbacks, stage job, max-length timer and recorder are released after
        // super, whether or not recording was active.
        super.onDestroy()
        ampPoller?.let { handler.removeCallbacks(it) }
        ringAnim?.let  { handler.removeCallbacks(it) }
        stageJob?.cancel()
        maxRecordHandler.removeCallbacks(maxRecordRunnable)
        try { recorder?.release() } catch (e: Exception) { SilentCatch.record(e) }
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<out String>, res: IntArray) {
        super.onRequestPermissionsResult(req, perms, res)
        // Request code 401 is fired by startRecordingWithFallback when
        // RECORD_AUDIO is missing. If granted, re-enter the codec chain.
        if (req == 401) {
            // firstOrNull treats an empty result array, as with an interrupted request, as not
            // granted, so nothing restarts.
            if (res.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                startRecordingWithFallback()
            }
        }
    }
}
