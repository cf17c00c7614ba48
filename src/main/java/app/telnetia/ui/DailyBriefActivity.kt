package app.telnetia.ui

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.telnetia.api.ApiClient
import app.telnetia.api.HomeV2Response
import app.telnetia.auth.SessionManager
import app.telnetia.databinding.ActivityDailyBriefBinding
import app.telnetia.ui.components.RecentCallRow
import app.telnetia.ui.util.MotivationQuotes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The once-a-day brief that HomeV2Activity opens before the home screen after cultural setup:
 * the server's 7-day numbers and latest calls (`api/mobile/v2/home`) and the quote of the day.
 * Opening it marks today's brief as seen (`telnetia_brief/seen_date`, in the yyyy-MM-dd Locale.US
 * form HomeV2Activity compares), so the home screen shows it only once a day; "Enter" goes on to
 * the home screen.
 */
class DailyBriefActivity : ComponentActivity() {

    private lateinit var binding: ActivityDailyBriefBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDailyBriefBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val today = Date()
        getSharedPreferences("telnetia_brief", MODE_PRIVATE).edit()
            .putString("seen_date", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today))
            .apply()

        binding.briefGreeting.text = "Your daily brief"
        binding.briefSubtitle.text = SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(today)
        binding.briefBtnEnter.setOnClickListener {
            startActivity(Intent(this, HomeV2Activity::class.java))
            finish()
        }
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            val bearer = SessionManager.bearerHeader(this@DailyBriefActivity)
            val home = if (bearer.isBlank()) null else runCatching {
                withContext(Dispatchers.IO) { ApiClient.api.homeV2(bearer) }.takeIf { it.isSuccessful }?.body()
            }.getOrNull()
            render(home)
        }
    }

    /** [home] null (signed out, offline, an error) leaves only the quote and a note. */
    private fun render(home: HomeV2Response?) {
        val box = binding.briefContainer
        box.removeAllViews()
        if (home == null) {
            box.addView(line("Today's numbers could not be loaded."))
        } else {
            if (home.name.isNotBlank()) binding.briefGreeting.text = "${home.greeting}, ${home.name}"
            val s = home.stats
            val arrow = if (s.deltaPctVsPrev >= 0) "\u2191" else "\u2193"
            box.addView(line("${s.totalCalls7d} calls in the last 7 days ($arrow ${kotlin.math.abs(s.deltaPctVsPrev)}% vs the week before)"))
            // The sparkline runs oldest to newest, so the next-to-last day is yesterday.
            s.sparkline7d.getOrNull(s.sparkline7d.size - 2)?.let { box.addView(line("Yesterday: $it calls")) }
            for (call in home.recentCalls.take(3)) {
                box.addView(RecentCallRow(this).apply { bind(call.contactName, call.timeLabel, call.duration) })
            }
        }
        val (quote, author) = MotivationQuotes.today()
        box.addView(line("\u201C$quote\u201D \u2014 $author"))
    }

    private fun line(text: String) = TextView(this).apply {
        this.text = text
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = (8 * resources.displayMetrics.density).toInt() }
    }
}
