/*
 * Shows a user's personal insights by following the view model's state stream. onCreate binds the
 * views, makes a swipe call loadInsights(true), starts observe, and then asks for the first load
 * with loadInsights(). Each Loading, Ok or Err state sets whether the progress view shows and,
 * once the state is not loading, stops the swipe spinner. It then either renders the insights as
 * text, shows a toast or does nothing.
 */
package app.telnetia.personal

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.telnetia.R
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ux.TelnetiaUxRuntimeFix
import kotlinx.coroutines.launch

class PersonalInsightsActivity : AppCompatActivity() {

    private val vm: PersonalViewModel by viewModels()

    private lateinit var tvHint: TextView
    private lateinit var tvCalls: TextView
    private lateinit var tvWeak: TextView
    private lateinit var tvStrong: TextView
    private lateinit var tvSignals: TextView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progress: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // runCatching discards any exception from these two calls, so neither can stop the screen
        // from being built.
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        runCatching { TelnetiaPushRegistrar.registerNow(this) }
        setContentView(R.layout.activity_personal_insights)

        tvHint    = findViewById(R.id.tvHint)
        tvCalls   = findViewById(R.id.tvCalls)
        tvWeak    = findViewById(R.id.tvWeak)
        tvStrong  = findViewById(R.id.tvStrong)
        tvSignals = findViewById(R.id.tvSignals)
        swipe     = findViewById(R.id.swipe)
        progress  = findViewById(R.id.progress)

        swipe.setOnRefreshListener { vm.loadInsights(true) }
        observe()
        vm.loadInsights()
    }

    private fun observe() {
        // The collector runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            vm.insights.collect { state ->
                val loading = state is UiState.Loading
                progress.visibility = if (loading) View.VISIBLE else View.GONE
                // Only states that are not loading stop the swipe spinner, so a pull-to-refresh
                // keeps spinning until an Ok, Err or other state arrives.
                if (!loading) swipe.isRefreshing = false
                when (state) {
                    is UiState.Ok  -> render(state.value)
                    is UiState.Err -> Toast.makeText(
                        this@PersonalInsightsActivity,
                        "Insights: ${state.message}",
                        Toast.LENGTH_LONG
                    ).show()
                    else -> Unit
                }
            }
        }
    }

    private fun render(ins: PersonalInsights) {
        tvHint.text  = ins.coachHint
        tvCalls.text = "Total calls: ${ins.totalCalls}"

        tvWeak.text = if (ins.topWeak.isEmpty()) "Weak areas: —"
        else "Weak areas: ${ins.topWeak.joinToString(", ")}"

        tvStrong.text = if (ins.topStrong.isEmpty()) "Strong areas: —"
        else "Strong areas: ${ins.topStrong.joinToString(", ")}"

        // Signals are listed with the highest value first and two decimals, e.g. pace 0.5 and
        // clarity 0.82 give "clarity: 0.82" then "pace: 0.50"; format uses the default locale, so
        // the decimal separator may differ.
        tvSignals.text = if (ins.bySignal.isEmpty()) "No signals yet."
        else ins.bySignal.entries.sortedByDescending { it.value }
            .joinToString("\n") { "${it.key}: %.2f".format(it.value) }
    }
}
