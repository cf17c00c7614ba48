package app.telnetia.ui

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import app.telnetia.TelnetiaApplication
import app.telnetia.analytics.BehaviorTracker
import app.telnetia.auth.TelnetiaAuthGate
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.v2.MainV2Activity
import app.telnetia.ui.v2.PermissionGateActivity
import app.telnetia.ux.TelnetiaUxRuntimeFix

class SplashActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must be called before super.onCreate().
        val splash = installSplashScreen()
        // Keep the splash on screen until the hold timer below releases it.
        var keepSplash = true
        splash.setKeepOnScreenCondition { keepSplash }
        // Shorter hold on API 31+, longer on older releases.
        val holdMs = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) 900L else 1500L
        // The keep-on-screen condition is re-checked while the splash is up, so flipping this flag
        // after the delay lets the splash exit.
        window.decorView.postDelayed({ keepSplash = false }, holdMs)
        // Fade and scale the icon out on exit.
        splash.setOnExitAnimationListener { provider ->
            provider.iconView.animate()
                .alpha(0f).scaleX(1.4f).scaleY(1.4f)
                .setDuration(350)
                .withEndAction { provider.remove() }
                .start()
        }
        super.onCreate(savedInstanceState)
        // Failures here are swallowed so that routing below still runs.
        try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}

        runCatching { BehaviorTracker.track("splash_router_seen") }

        try { TelnetiaPushRegistrar.installStartupRetries(this) } catch (_: Throwable) {}

        Log.i("SplashRouter", "onCreate entered v57.8.4")
        try {
            val app = applicationContext as TelnetiaApplication
            // The first unmet step wins, so a user always passes onboarding, then consent, then
            // the permission gate, then sign-in before reaching the main screen.
            val intent = when {
                !app.prefs.onboardingComplete -> Intent(this, OnboardingActivity::class.java)
                !app.prefs.consentGiven       -> Intent(this, ConsentActivity::class.java)
                !permissionGateDone()         -> Intent(this, PermissionGateActivity::class.java)
                !TelnetiaAuthGate.isGoogleOAuthSignedIn(this) ->
                    Intent(this, LoginActivity::class.java)
                else                          -> Intent(this, MainV2Activity::class.java)
            }
            Log.i("SplashRouter", "routing to ${intent.component?.shortClassName}")
            // Clear the stack so back can't return to splash.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        } catch (t: Throwable) {
            // The failure is logged and rethrown, but the finally block still finishes this
            // activity before the exception propagates.
            try {
                Log.e("SplashRouter", "router failed", t)
                throw t
            } finally {
                finish()
            }
        }
        // On success the splash finishes right after starting the next screen, so it never stays
        // in the task.
        finish()
    }

    /**
     * Whether the permission gate can be skipped: it has already been shown,
     * or every permission it asks for is already granted.
     */
    private fun permissionGateDone(): Boolean {
        val sp = getSharedPreferences("telnetia_perm_gate", MODE_PRIVATE)
        // Once the gate has been shown, never auto-show it again.
        if (sp.getBoolean("shown", false)) return true

        // Otherwise the gate counts as done only if every permission is granted.
        val context: Context = this
        val recordAudio = ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") ==
            PackageManager.PERMISSION_GRANTED
        // From API 33, audio file access uses READ_MEDIA_AUDIO in place of READ_EXTERNAL_STORAGE.
        val storage = if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(context, "android.permission.READ_MEDIA_AUDIO") ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") ==
                PackageManager.PERMISSION_GRANTED
        }
        // Below API 33, notifications need no runtime grant, so they count as granted.
        val notif = if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") ==
                PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
        val critical = recordAudio && storage
        return critical && notif
    }
}
