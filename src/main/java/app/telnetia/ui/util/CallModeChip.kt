package app.telnetia.ui.util

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView
import app.telnetia.util.SilentCatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import app.telnetia.util.TelnetiaDomain

/**
 * Shared "Call Mode" chip view with an inline override picker.
 *
 * Tap the chip -> picker dialog -> POST /api/mobile/call-mode/{call_id}/override.
 */
object CallModeChip {
    /**
     * SupervisorJob keeps one failed override from cancelling later launches, and Main lets
     * onChange touch views.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * The first value in each pair is sent to the backend. List order is the picker order, and the
     * dialog index maps back into this list.
     */
    private val MODES = listOf(
        "sales" to ("🎯" to "Sales"),
        "negotiation" to ("🤝" to "Negotiation"),
        "interview" to ("🎙️" to "Interview"),
        "customer_support" to ("📞" to "Customer Support"),
        "internal_work" to ("💼" to "Work Meeting"),
        "personal" to ("👨‍👩‍👧" to "Personal/Family"),
        "friend" to ("👥" to "Friend/Casual"),
        "medical" to ("🏥" to "Medical"),
        "legal" to ("⚖️" to "Legal"),
        "education" to ("🎓" to "Education"),
        "emotional" to ("🆘" to "Difficult Conversation"),
        "voice_memo" to ("🎤" to "Voice Memo"),
        "unknown" to ("❓" to "Unknown"),
    )

    /**
     * Build a styled chip reflecting the current call_mode value.
     * If [callId] and [onChange] are both supplied, the chip becomes tappable,
     * opening the override picker. Without them, the chip is read-only.
     */
    fun build(
        context: Context,
        mode: String,
        callId: String? = null,
        onChange: ((newMode: String) -> Unit)? = null,
    ): TextView {
        // A mode not in the list, including an empty string, shows as Unknown.
        val (emoji, label) = (MODES.toMap()[mode] ?: ("❓" to "Unknown"))
        val chip = TextView(context).apply {
            text = "$emoji $label"
            setTextColor(Color.parseColor("#94A3B8"))
            textSize = 12f
            setPadding(24, 10, 24, 10)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#1FFFFFFF"))
                cornerRadius = 24f
                setStroke(1, Color.parseColor("#3B82F6"))
            }
            gravity = Gravity.CENTER
        }
        // Both values are required; with either one missing the chip is read-only.
        if (callId != null && onChange != null) {
            chip.setOnClickListener { showPicker(context, callId, onChange) }
        }
        return chip
    }

    /** Show the override picker dialog. Posts to the backend on selection. */
    fun showPicker(
        context: Context,
        callId: String,
        onChange: (String) -> Unit,
    ) {
        // Built from MODES in the same order, so idx in the click handler lines up with MODES.
        val choices = MODES.map { "${it.second.first}  ${it.second.second}" }.toTypedArray()
        AlertDialog.Builder(context)
            .setTitle("What kind of call was this?")
            .setItems(choices) { _, idx ->
                val mode = MODES[idx].first
                scope.launch {
                    try {
                        // Sends a body such as {"mode":"sales"}.
                        val body = JSONObject().put("mode", mode).toString()
                        // execute() blocks, so the request runs on the IO dispatcher instead of
                        // the main thread.
                        withContext(Dispatchers.IO) {
                            val req = Request.Builder()
                                .url(TelnetiaDomain.API_BASE_URL.trimEnd('/') + "/api/mobile/call-mode/" +
                                    "$callId/override")
                                .post(body.toRequestBody("application/json".toMediaType()))
                                .build()
                            // Closing the response releases its connection back to the client.
                            client.newCall(req).execute().use { resp ->
                                check(resp.isSuccessful) { "Override returned HTTP ${resp.code}" }
                            }
                        }
                        // Runs back on Main, only when the request did not throw, so on a network
                        // or HTTP error status the caller keeps the old mode.
                        onChange(mode)
                    } catch (e: Exception) {
                        // Failures are recorded instead of surfaced to the user.
                        SilentCatch.record(e)
                    }
                }
            }
            .show()
    }
}
