/*
 * Walks the user through three single-choice screens (customer region, sales style, coaching tone)
 * inside one activity, then posts the choices as JSON and opens the main screen. The step field
 * decides which builder renderStep calls. Each builder fills the shared container, sets the title
 * texts and rewires the next button, either to advance step or, on the last screen, to launch
 * save. Tapping an option stores its value in the matching selected field and rebuilds only the
 * current screen so the highlight moves. The three selected fields are the only state carried
 * between screens and into the request.
 */
package app.telnetia.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.ComponentActivity

import app.telnetia.R
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.util.TelnetiaMotion
import app.telnetia.ui.util.V2Anim
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ui.util.applyTelnetiaEdgeToEdge
import app.telnetia.ui.v2.MainV2Activity
import app.telnetia.util.TelnetiaDomain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import java.io.IOException

/**
 * 3-step cultural setup.
 * Saves to POST /api/mobile/cultural-profile/{uid}
 */
class CulturalSetupActivity : ComponentActivity() {

    /**
     * The Main dispatcher lets save touch views after the network call. SupervisorJob keeps a
     * failed child from cancelling the scope. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val client = OkHttpClient()

    /**
     * Current screen, 1 to 3; any other value leaves the container empty because the when in
     * renderStep has no else branch.
     */
    private var step = 1
    /**
     * Each default matches one listed option, so tapping Continue without choosing still sends a
     * listed value, and that option starts highlighted.
     */
    private var selectedRegion = "india_metro"
    private var selectedStyle = "mixed"
    private var selectedTone = "balanced"

    /**
     * Each pair is the value sent to the server and the label shown; list order is display order.
     */
    private val regions = listOf(
        "india_metro"   to "🇮🇳 India (Metro/SMB)",
        "india_general" to "🇮🇳 India (General)",
        "us"            to "🇺🇸 United States",
        "uk"            to "🇬🇧 United Kingdom",
        "uae"           to "🇦🇪 UAE / Gulf",
        "sg"            to "🇸🇬 Singapore",
        "jp"            to "🇯🇵 Japan",
        "br"            to "🇧🇷 Brazil",
    )

    override fun onCreate(s: Bundle?) {
        // Edge-to-edge setup runs before super.onCreate.
        applyTelnetiaEdgeToEdge(this)
        super.onCreate(s)
        // Push registration failures are ignored so they can't crash the screen.
        try {
            TelnetiaPushRegistrar.registerNow(this)
        } catch (t: Throwable) {
            // ignored
        }
        setContentView(R.layout.activity_cultural_setup)
        // Keep the content clear of the system bars.
        applyContentSystemBarPadding(this)
        // The first render shows the region screen because step starts at 1.
        renderStep()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun renderStep() {
        val c = findViewById<LinearLayout>(R.id.cultStepContainer)
        // This clears the previous step's views. The builders clear again because option taps call
        // them directly, bypassing renderStep.
        c.removeAllViews()
        findViewById<TextView>(R.id.cultStepCounter).text = "Step $step of 3"
        when (step) {
            1 -> stepRegion(c)
            2 -> stepStyle(c)
            3 -> stepTone(c)
        }
        // Fade the step content in.
        V2Anim.fadeUp(c, 360, 50)
    }

    private fun stepRegion(c: LinearLayout) {
        c.removeAllViews()
        findViewById<TextView>(R.id.cultTitle).text = "Where do most of your customers come from?"
        findViewById<TextView>(R.id.cultSubtitle).text = "We coach you using sales norms from that culture."
        // A tap sets the region and redraws only this screen, so the counter and fade are not
        // rerun. For example, tapping the UK tile rebuilds all eight tiles with that one in
        // selected colours.
        regions.forEach { (value, label) ->
            c.addView(opt(label, value == selectedRegion) { selectedRegion = value; stepRegion(c) })
        }
        // Only steps 1 and 3 set this text, so step 2 still shows the step 1 text.
        findViewById<TextView>(R.id.cultBtnNext).text = "Continue →"
        findViewById<View>(R.id.cultBtnNext).setOnClickListener {
            V2Anim.pressBounce(it); step = 2; renderStep()
        }
    }

    private fun stepStyle(c: LinearLayout) {
        c.removeAllViews()
        findViewById<TextView>(R.id.cultTitle).text = "How would you describe your sales style?"
        findViewById<TextView>(R.id.cultSubtitle).text = "We'll adjust the coaching to match."
        listOf(
            "relationship" to "🤝 Relationship-first — trust before pitch",
            "value"        to "📊 Value-first — ROI and metrics",
            "mixed"        to "⚖️ Mixed — depends on customer",
        ).forEach { (value, label) ->
            c.addView(opt(label, value == selectedStyle) { selectedStyle = value; stepStyle(c) })
        }
        // Setting a listener replaces the old one, so only the current step's action runs.
        findViewById<View>(R.id.cultBtnNext).setOnClickListener {
            V2Anim.pressBounce(it); step = 3; renderStep()
        }
    }

    private fun stepTone(c: LinearLayout) {
        c.removeAllViews()
        findViewById<TextView>(R.id.cultTitle).text = "Preferred coaching tone?"
        findViewById<TextView>(R.id.cultSubtitle).text = "How direct should Telnetia be when critiquing?"
        listOf(
            "encouraging" to "🌱 Encouraging — focus on wins",
            "balanced"    to "⚖️ Balanced — wins and gaps equally",
            "direct"      to "🎯 Direct — tell me what to fix",
        ).forEach { (value, label) ->
            c.addView(opt(label, value == selectedTone) { selectedTone = value; stepTone(c) })
        }
        findViewById<TextView>(R.id.cultBtnNext).text = "Save & Continue →"
        // The last step saves instead of advancing; step stays at 3.
        findViewById<View>(R.id.cultBtnNext).setOnClickListener {
            V2Anim.pressBounce(it)
            scope.launch { save() }
        }
    }

    /**
     * Builds one option tile. Selected tiles get white text on a solid fill; others get muted
     * text, a translucent fill and a 1px stroke. Padding, margins and radius are raw pixels, not
     * dp.
     */
    private fun opt(label: String, selected: Boolean, onClick: () -> Unit): View {
        return TextView(this).apply {
            text = label
            setTextColor(if (selected) Color.WHITE else Color.parseColor("#94A3B8"))
            textSize = 15f
            setPadding(48, 36, 48, 36)
            background = GradientDrawable().apply {
                setColor(if (selected) Color.parseColor("#3B82F6") else Color.parseColor("#1FFFFFFF"))
                cornerRadius = 16f
                if (!selected) setStroke(1, Color.parseColor("#1FFFFFFF"))
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 24) }
            // Bounce the tile on press, then run the selection.
            setOnClickListener {
                V2Anim.pressBounce(this)
                // onClick rebuilds the list, which replaces this tile with a new view.
                onClick()
            }
        }
    }

    /**
     * Runs on the main dispatcher; only the HTTP call moves to IO, so view updates and
     * startActivity stay on the main thread.
     */
    private suspend fun save() {
        try {
            val prefs = getSharedPreferences("telnetia_auth", MODE_PRIVATE)
            // Reads the id saved under telnetia_auth, with 1 as the default when none is stored.
            val uid = prefs.getInt("user_id", 1)
            // language_pref is always sent as auto; the other three fields come from the
            // selections.
            val body = JSONObject()
                .put("primary_region", selectedRegion)
                .put("sales_style", selectedStyle)
                .put("coaching_tone", selectedTone)
                .put("language_pref", "auto")
                .toString()

            withContext(Dispatchers.IO) {
                client.newCall(
                    Request.Builder()
                        .url("${TelnetiaDomain.API_BASE_URL.trimEnd('/')}/api/mobile/cultural-profile/$uid")
                        .post(body.toRequestBody("application/json".toMediaType()))
                        .build()
                ).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                }
            }

            // Written only after a successful POST. Only the region is kept locally; style and
            // tone are not.
            getSharedPreferences("telnetia_cultural", MODE_PRIVATE).edit()
                .putBoolean("setup_done", true)
                .putString("region", selectedRegion)
                .apply()

            startActivity(Intent(this, MainV2Activity::class.java))
            // finish removes setup from the back stack, so Back from the main screen does not
            // return here.
            finish()
        } catch (e: Exception) {
            // Any failure leaves the user on step 3 with the save listener still set, so tapping
            // the button again retries.
            findViewById<TextView>(R.id.cultTitle).text = "Couldn't save — try again"
            // Shake the button to signal the failure.
            TelnetiaMotion.shake(findViewById(R.id.cultBtnNext))
        }
    }
}
