/*
 * Forwards this entry point to AiSummaryV2Activity. After the analytics and push calls, it copies
 * the launching intent's action, data, type and extras into a new intent and adds a source tag. It
 * starts that intent and finishes itself, so only the new screen stays on the back stack.
 */
package app.telnetia.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import app.telnetia.conversion.TelnetiaConversionBrain
import app.telnetia.ui.v2.AiSummaryV2Activity

class AISummaryActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try { app.telnetia.ux.TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}
        try {
            TelnetiaConversionBrain.onActivityOpened(this, "AISummaryActivity")
        } catch (_: Throwable) {
        }
        try {
            app.telnetia.push.TelnetiaPushRegistrar.registerNow(this)
        } catch (_: Throwable) {
        }

        val source = intent
        val target = Intent(this, AiSummaryV2Activity::class.java).apply {
            action = source?.action
            // setData and setType each clear the other, so both are set together
            setDataAndType(source?.data, source?.type)
            source?.extras?.let { putExtras(it) }
            // Written after putExtras, so this value replaces any incoming "source" extra.
            putExtra("source", "legacy_ai_summary_redirect")
        }
        startActivity(target)
        finish()
    }
}
