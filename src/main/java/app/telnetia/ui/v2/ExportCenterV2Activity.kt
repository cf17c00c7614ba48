/*
 * Shows the user's recent jobs from the backend and lets them fetch each job's export as PDF, TXT
 * or CSV, then hands the saved file to a viewer app. onCreate builds a column holding a fixed
 * header and subtitle, draws the list once while it is still empty, and then starts loadRecent.
 * loadRecent fills the shared items list from JSON and redraws the cards. Each format button calls
 * download, which streams the export over HTTP on the IO dispatcher and calls openFile only when
 * the file was fully written. renderItems relies on the header and subtitle being the first two
 * children of col.
 */
package app.telnetia.ui.v2

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import app.telnetia.R
import app.telnetia.core.TelnetiaMegaClient
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ux.TelnetiaUxRuntimeFix

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Export jobs as PDF / TXT / CSV. Files are saved to the app's external
 * Downloads folder and then opened via FileProvider.
 */
class ExportCenterV2Activity : BaseV2Activity() {
    override fun layoutRes(): Int = R.layout.v2_activity_feature_blank

    private lateinit var col: LinearLayout
    /**
     * Holds the jobs from the last successful load. It is changed only inside lifecycleScope
     * coroutines on the main thread, so renderItems can read it without locking.
     */
    private val items = mutableListOf<JobItem>()

    /**
     * when_ holds completed_at, falls back to created_at, and is an empty string when the JSON has
     * neither.
     */
    private data class JobItem(val jobId: Long, val title: String, val when_: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // runCatching discards failures from these setup calls, so the screen is still built if
        // either one throws.
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        runCatching { TelnetiaPushRegistrar.registerNow(this) }
        val root = findViewById<FrameLayout>(R.id.v2_root)
        val page = V2FeatureUi.screen(this)
        col = V2FeatureUi.column(this)
        col.addView(V2FeatureUi.headerRow(this, "Export Center") { finish() })
        col.addView(V2FeatureUi.subtitle(this,
            "Download transcript, summary, and action items. Files save to your Downloads folder."))
        page.addView(col)
        root.addView(page)
        // Drawing before the request returns shows the "Recent jobs" label with no cards until
        // loadRecent redraws.
        renderItems()
        loadRecent()
    }

    private fun renderItems() {
        // Keep the header and subtitle, rebuild everything below them
        while (col.childCount > 2) col.removeViewAt(2)
        col.addView(V2FeatureUi.sectionLabel(this, "Recent jobs", 22))
        items.forEach { job ->
            val card = V2FeatureUi.card(this)
            card.addView(V2FeatureUi.cardTitle(this, job.title))
            card.addView(V2FeatureUi.cardBody(this, "Job #${job.jobId}  •  ${job.when_}", 4))
            val row = LinearLayout(this).apply {
                setOrientation(LinearLayout.HORIZONTAL)
                gravity = Gravity.START
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = V2FeatureUi.dp(this@ExportCenterV2Activity, 10) }
            }
            // The second value of each pair is used both as the export query parameter and as the
            // saved file's extension.
            listOf("PDF" to "pdf", "TXT" to "txt", "CSV" to "csv").forEach { (lbl, fmt) ->
                row.addView(formatButton(lbl, fmt, job.jobId))
            }
            card.addView(row)
            col.addView(card)
        }
    }

    private fun formatButton(lbl: String, fmt: String, jobId: Long): TextView =
        TextView(this).apply {
            text = lbl
            setTextColor(ContextCompat.getColor(this@ExportCenterV2Activity, R.color.v2_text_primary))
            textSize = 14f
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.v2_chip_purple)
            val pv = V2FeatureUi.dp(this@ExportCenterV2Activity, 10)
            // Horizontal padding is twice the vertical padding, so 10dp top and bottom gives 20dp
            // left and right.
            val ph = pv * 2
            setPadding(ph, pv, ph, pv)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { rightMargin = V2FeatureUi.dp(this@ExportCenterV2Activity, 8) }
            setOnClickListener { download(jobId, fmt) }
        }

    private fun loadRecent() {
        lifecycleScope.launch {
            val out = V2BackendBridge.getJson(this@ExportCenterV2Activity, "/api/mobile/jobs/recent")
            // For any outcome other than Ok the items list and the screen are left as they were.
            if (out is V2BackendBridge.Outcome.Ok) {
                items.clear()
                // When the response has no jobs array, the already-cleared list is drawn empty.
                val arr = (out.value as JSONObject).optJSONArray("jobs") ?: run { renderItems(); return@launch }
                if (arr.length() == 0) { renderItems(); return@launch }
                for (i in 0 until arr.length()) {
                    val j = arr.getJSONObject(i)
                    // optLong gives 0 when job_id is missing. For example, {"job_id":42} with no
                    // display_name becomes the title "Job 42".
                    items.add(JobItem(
                        j.optLong("job_id"),
                        j.optString("display_name", "Job ${j.optLong("job_id")}"),
                        j.optString("completed_at", j.optString("created_at", ""))
                    ))
                }
                renderItems()
            }
        }
    }

    private fun download(jobId: Long, fmt: String) {
        Toast.makeText(this, "Downloading $fmt…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            // The name depends only on job and format, so downloading the same pair again
            // overwrites the earlier file.
            val outFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "telnetia-job-$jobId.$fmt")
            val ok = withContext(Dispatchers.IO) {
                try {
                    val url = URL("${TelnetiaMegaClient.apiBase()}/api/mobile/jobs/$jobId/export?format=$fmt")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 30_000
                    conn.readTimeout = 120_000
                    val bearer = TelnetiaMegaClient.bearer(this@ExportCenterV2Activity)
                    if (bearer.isNotEmpty()) conn.setRequestProperty("Authorization", bearer)
                    // Reading responseCode sends the request and waits within the timeouts set
                    // above.
                    val code = conn.responseCode
                    // A non-2xx status reads the error body into an exception. The catch below
                    // turns it into false, so the user sees only the generic toast.
                    if (code !in 200..299) {
                        val reader = BufferedReader(InputStreamReader(conn.errorStream ?: conn.inputStream))
                        val msg = reader.readText()
                        reader.close()
                        throw RuntimeException("HTTP $code: $msg")
                    }
                    // use closes both the file and the response stream, even when the copy throws
                    // partway.
                    FileOutputStream(outFile).use { out -> conn.inputStream.use { it.copyTo(out) } }
                    true
                } catch (e: Throwable) { false }
            }
            if (ok) openFile(outFile, fmt)
            else Toast.makeText(this@ExportCenterV2Activity, "Export not available for this job yet.", Toast.LENGTH_LONG).show()
        }
    }

    private fun openFile(file: File, fmt: String) {
        try {
            // getUriForFile throws when the file is outside the provider's configured paths. The
            // catch then falls back to showing the saved path.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            // Any format other than pdf or csv, such as txt, is opened as text/plain.
            val mime = when (fmt) {
                "pdf" -> "application/pdf"
                "csv" -> "text/csv"
                else -> "text/plain"
            }
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                // Without this flag the chosen viewer app could not read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "Open ${file.name}"))
        } catch (_: Throwable) {
            Toast.makeText(this, "Saved to ${file.absolutePath}", Toast.LENGTH_LONG).show()
        }
    }
}
