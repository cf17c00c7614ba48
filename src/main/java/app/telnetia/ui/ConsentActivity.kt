/*
 * Shows the consent screen and records the user's choice. onCreate enables edge-to-edge display
 * and system bars, starts push registration, inflates the layout and wires both buttons. Agreeing
 * stores consent and a timestamp, then opens LoginActivity or MainV2Activity in a fresh task,
 * depending on Google sign-in state. Declining returns RESULT_CANCELED and stores nothing.
 */
package app.telnetia.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.telnetia.auth.TelnetiaAuthGate
import app.telnetia.data.PreferencesManager
import app.telnetia.databinding.ActivityConsentBinding
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ui.v2.MainV2Activity
import app.telnetia.ux.TelnetiaUxRuntimeFix

class ConsentActivity : AppCompatActivity() {

    private lateinit var binding: ActivityConsentBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // runCatching swallows failures in system bar setup and push registration, so neither can
        // stop the consent screen from showing.
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        runCatching {
            TelnetiaPushRegistrar.registerNow(this)
        }

        binding = ActivityConsentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyContentSystemBarPadding()

        // Apply system bar insets for consent edge-to-edge display
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Padding is the bar inset plus 24 raw pixels, not dp. For example, a 63 px status bar
            // gives 87 px top padding. Left and right padding stay as they were.
            v.setPadding(v.paddingLeft, bars.top + 24, v.paddingRight, bars.bottom + 24)
            insets
        }

        animateIn()

        binding.agreeBtn.setOnClickListener {
            val prefs = PreferencesManager(this)
            prefs.consentGiven = true
            prefs.consentTimestamp = System.currentTimeMillis()
            // Consent is recorded twice: through PreferencesManager and as the "consent_v2" flag
            // in the "telnetia" preferences.
            getSharedPreferences("telnetia", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("consent_v2", true)
                .apply()

            setResult(RESULT_OK)

            val needsGoogleSignIn = !TelnetiaAuthGate.isGoogleOAuthSignedIn(this)
            // Without a Google OAuth sign-in the user goes to LoginActivity first.
            val target = if (needsGoogleSignIn) LoginActivity::class.java else MainV2Activity::class.java
            startActivity(Intent(this, target).apply {
                // NEW_TASK with CLEAR_TASK removes this activity and everything under it, so Back
                // cannot return here.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finish()
            // Zero resources suppress the transition animation.
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }

        binding.notNowBtn.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private fun animateIn() {
        val views = listOf(
            binding.title, binding.subtitle, binding.checks,
            binding.agreeBtn, binding.notNowBtn, binding.legal
        )
        val density = resources.displayMetrics.density
        // Each view starts 80 ms after the previous one. The sixth (index 5) starts at 400 ms and
        // ends at 750 ms.
        views.forEachIndexed { i, v ->
            v.alpha = 1f
            v.translationY = 0f * density
            v.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(i * 80L)
                .setDuration(350L)
                .start()
        }
    }
}
