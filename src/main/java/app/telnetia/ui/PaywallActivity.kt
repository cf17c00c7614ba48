/*
 * Shows a static paywall screen whose views fade up one after another on load. Back finishes the
 * screen after a short delay so its bounce animation can play. Both the Subscribe button and the
 * price card lead to PaywallV2Activity, and the card does so by clicking the button. Push
 * registration runs first as a best-effort call.
 */
package app.telnetia.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import app.telnetia.R
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.util.V2Anim
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ui.util.applyTelnetiaEdgeToEdge
import app.telnetia.ui.v2.PaywallV2Activity
import app.telnetia.util.SilentCatch

class PaywallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is applied before super.onCreate, ahead of the window content being set.
        applyTelnetiaEdgeToEdge(this)
        super.onCreate(savedInstanceState)
        runCatching { TelnetiaPushRegistrar.registerNow(this) }

        setContentView(R.layout.activity_paywall)
        applyContentSystemBarPadding(this)

        // V2 entrance animations — cascade fade-up on load
        val animViews = listOf(
            R.id.toolbar, R.id.priceCard,
            R.id.benefit1, R.id.benefit2, R.id.benefit3, R.id.benefit4,
            R.id.btnSubscribe
        )
        // Each view fades for 380 ms, and each starts 80 ms after the one before it. The toolbar
        // starts at 0 ms and btnSubscribe, at index 6, starts at 480 ms.
        animViews.forEachIndexed { i, id ->
            V2Anim.fadeUp(findViewById(id), 380L, (i * 80).toLong())
        }

        // Back button with press bounce
        findViewById<View>(R.id.btnBack).setOnClickListener { v ->
            V2Anim.pressBounce(v)
            // The 100 ms delay lets the press bounce be seen before the activity closes.
            v.postDelayed({ finish() }, 100)
        }

        // Subscribe button opens the V2 paywall
        findViewById<View>(R.id.btnSubscribe).setOnClickListener { v ->
            V2Anim.pressBounce(v)
            startActivity(Intent(this, PaywallV2Activity::class.java))
        }
        // Tap the price card → same as Subscribe button
        runCatching { findViewById<View>(R.id.priceCard)?.setOnClickListener {
            // Going through performClick gives the card the same bounce and launch as the button.
            // Any failure while wiring the card is recorded rather than thrown.
            findViewById<View>(R.id.btnSubscribe)?.performClick()
        }}.onFailure { SilentCatch.record(it) }
    }
}
