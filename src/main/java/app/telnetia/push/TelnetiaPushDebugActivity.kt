/*
 * Shows a button above a scrolling log, force-registers the push token on a background thread, and
 * prints the registrar's status. Registration runs once when the screen opens and again on each
 * tap, with newest status entries at the top.
 */
package app.telnetia.push

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.telnetia.ux.TelnetiaUxRuntimeFix
import kotlin.concurrent.thread

/**
 * Debug helper: register current FCM token with server immediately.
 */
class TelnetiaPushDebugActivity : Activity() {
    private lateinit var tv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Failures from system-bar styling are swallowed so the screen still opens.
        try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL

        tv = TextView(this)
        tv.textSize = 14f
        tv.setPadding(24, 24, 24, 24)

        val btn = Button(this)
        btn.text = "Force register FCM token"
        btn.setOnClickListener { runForce() }

        root.addView(btn, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        val scroll = ScrollView(this)
        scroll.addView(tv)

        // Zero height with weight 1 lets the log fill the space left below the button.
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
        ))

        setContentView(root)
        printStatus("opened")
        runForce()
    }

    private fun runForce() {
        printStatus("starting force register")
        thread {
            // The blocking call stays off the UI thread, and the result is posted back with
            // runOnUiThread because views may only be touched on the main thread.
            val ok = TelnetiaPushRegistrar.forceRegisterBlocking(applicationContext, "debug_activity")
            runOnUiThread {
                printStatus("done ok=$ok")
            }
        }
    }

    private fun printStatus(prefix: String) {
        val s = TelnetiaPushRegistrar.lastStatus(this)
        tv.text = "$prefix\n$s\n\n" + tv.text
    }
}
