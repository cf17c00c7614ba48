/*
 * Loads and shows the signed-in user's home dashboard. onCreate runs the system-bar and push
 * setup, binds six views, then starts loadDashboard. loadDashboard reads a bearer header from
 * SessionManager, calls homeV2 on the IO dispatcher, and sends the result to renderResponse or
 * renderError on the main thread. Both renderers write into the same lateinit views, so they may
 * run only after onCreate has bound them. Tapping a recent-call row opens CallTranscriptV2Activity
 * for that call.
 */
package app.telnetia.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import app.telnetia.R
import app.telnetia.api.ApiClient
import app.telnetia.api.HomeV2RecentCall
import app.telnetia.api.HomeV2Response
import app.telnetia.auth.SessionManager
import app.telnetia.conversion.TelnetiaConversionBrain
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.components.RecentCallRow
import app.telnetia.ui.components.SparklineView
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ui.util.applyTelnetiaEdgeToEdge
import app.telnetia.ui.util.applySystemBarPadding
import app.telnetia.ux.TelnetiaUxRuntimeFix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DashboardActivity : AppCompatActivity() {

    private lateinit var greetingView: TextView
    private lateinit var totalCallsView: TextView
    private lateinit var deltaView: TextView
    private lateinit var sparkline: SparklineView
    private lateinit var recentList: LinearLayout
    private lateinit var emptyView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTelnetiaEdgeToEdge(this)
        super.onCreate(savedInstanceState)
        // Each of these three hooks swallows any Throwable, so a failure in them never stops the
        // screen from opening.
        try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}
        try { TelnetiaConversionBrain.onActivityOpened(this, "DashboardActivity") } catch (_: Throwable) {}
        try { TelnetiaPushRegistrar.registerNow(this) } catch (_: Throwable) {}

        setContentView(R.layout.activity_dashboard)
        applyContentSystemBarPadding(this)

        val root = findViewById<View>(R.id.dashboard_root)
        applySystemBarPadding(root)

        // renderResponse and renderError use these six views, so loadDashboard must be called only
        // after all of them are bound.
        greetingView = findViewById(R.id.text_greeting)
        totalCallsView = findViewById(R.id.text_total_calls)
        deltaView = findViewById(R.id.text_delta)
        sparkline = findViewById(R.id.sparkline)
        recentList = findViewById(R.id.recent_calls_list)
        emptyView = findViewById(R.id.text_empty)

        loadDashboard()
    }

    private fun loadDashboard() {
        // lifecycleScope cancels the request when the activity is destroyed, and the code after
        // withContext resumes on the main thread where views may be touched.
        lifecycleScope.launch {
            try {
                val bearer = SessionManager.bearerHeader(this@DashboardActivity)
                // A blank header means there is no session, so no request is sent.
                if (bearer.isBlank()) {
                    renderError("Not signed in")
                    return@launch
                }
                val response = withContext(Dispatchers.IO) {
                    ApiClient.api.homeV2(bearer)
                }
                if (response.isSuccessful) {
                    // A successful response with a null body is shown as an error instead of a
                    // blank dashboard.
                    response.body()?.let { renderResponse(it) }
                        ?: renderError("Empty response")
                } else if (response.code() == 401) {
                    SessionManager.signOut(this@DashboardActivity)
                    renderError("Session expired")
                } else {
                    renderError("HTTP ${response.code()}")
                }
            } catch (ex: Exception) {
                // Any exception from the header lookup, the request or rendering ends in the same
                // generic message.
                Log.e("DashboardActivity", "homeV2 failed", ex)
                renderError("Could not load")
            }
        }
    }

    private fun renderResponse(resp: HomeV2Response) {
        greetingView.text = "${resp.greeting}, ${resp.name} \uD83D\uDC4B"
        totalCallsView.text = resp.stats.totalCalls7d.toString()

        // The sign of delta picks both the arrow and the color, and zero counts as positive. For
        // example, 5 gives the first arrow and the positive color. -12 gives the second arrow, the
        // negative color and "12%", because abs drops the sign.
        val delta = resp.stats.deltaPctVsPrev
        val arrow = if (delta >= 0) "\u2191" else "\u2193"
        val colorRes = if (delta >= 0) R.color.v2_sentiment_positive else R.color.v2_sentiment_negative
        val color = ContextCompat.getColor(this, colorRes)
        deltaView.text = "$arrow ${kotlin.math.abs(delta)}% vs last 7 days"
        deltaView.setTextColor(color)

        sparkline.setData(resp.stats.sparkline7d)

        // Rows from an earlier render are removed so repeated loads do not stack duplicates.
        recentList.removeAllViews()
        if (resp.recentCalls.isEmpty()) {
            emptyView.visibility = View.VISIBLE
        } else {
            emptyView.visibility = View.GONE
            for (call: HomeV2RecentCall in resp.recentCalls) {
                // The click listener captures this iteration's call, so each row opens its own
                // transcript with that call's id, name and time label.
                val row = RecentCallRow(this)
                row.bind(call.contactName, call.timeLabel, call.duration)
                row.isClickable = true
                row.isFocusable = true
                row.setOnClickListener {
                    val open = Intent(this, CallTranscriptV2Activity::class.java)
                    open.putExtra("call_id", call.id)
                    open.putExtra("contact_name", call.contactName)
                    open.putExtra("time_label", call.timeLabel)
                    startActivity(open)
                    // Passing zero for both animations turns off the default window transition.
                    @Suppress("DEPRECATION")
                    overridePendingTransition(0, 0)
                }
                // The value 24 is applied as raw pixels, not converted from dp.
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 24 }
                row.layoutParams = lp
                recentList.addView(row)
            }
        }
    }

    /**
     * Resets the header texts and reuses deltaView for the message in the negative color. The
     * sparkline and recent rows are left as they were, so data from an earlier successful render
     * stays on screen.
     */
    private fun renderError(msg: String) {
        greetingView.text = "Welcome \uD83D\uDC4B"
        totalCallsView.text = "\u2014"
        deltaView.text = msg
        deltaView.setTextColor(ContextCompat.getColor(this, R.color.v2_sentiment_negative))
        emptyView.visibility = View.VISIBLE
    }
}
