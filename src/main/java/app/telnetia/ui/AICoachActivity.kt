/*
 * Shows the coaching screen for one call. It applies edge-to-edge system bars, passes the call_id
 * extra to AICoachLoader, and sets the subtitle from contact_name. It then staggers entrance
 * animations. Helper failures are swallowed or recorded, so the layout still appears.
 */
package app.telnetia.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import app.telnetia.R
import app.telnetia.ui.components.ScoreRingView
import app.telnetia.ui.util.V2Anim
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ui.util.applyTelnetiaEdgeToEdge
import app.telnetia.util.SilentCatch

class AICoachActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        applyTelnetiaEdgeToEdge()
        super.onCreate(savedInstanceState)
        try { app.telnetia.ux.TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}
        try { app.telnetia.push.TelnetiaPushRegistrar.registerNow(this) } catch (_: Throwable) {}
        setContentView(R.layout.activity_ai_coach)
        // Runs after setContentView because the padding needs the content view.
        applyContentSystemBarPadding()
        try {
            // A missing call_id reaches the loader as -1.
            AICoachLoader.load(this, intent.getLongExtra("call_id", -1L))
        } catch (e: Throwable) {
            SilentCatch.record(e)
        }
        val name = intent.getStringExtra("contact_name") ?: "AI Coach"
        findViewById<TextView>(R.id.subtitle).text = name

        // Delays rise from 0 to 580 ms, so the sections appear top to bottom.
        V2Anim.fadeUp(findViewById(R.id.toolbar), 320, 0)
        V2Anim.fadeUp(findViewById(R.id.ringCard), 400, 100)
        V2Anim.fadeUp(findViewById(R.id.cardPacing), 350, 240)
        V2Anim.fadeUp(findViewById(R.id.cardListen), 350, 320)
        V2Anim.fadeUp(findViewById(R.id.cardOpenQ), 350, 400)
        V2Anim.fadeUp(findViewById(R.id.cardTalkRatio), 350, 480)
        V2Anim.fadeUp(findViewById(R.id.btnAiReport), 400, 580)
        // The ring starts at 0 whatever the loader does.
        findViewById<ScoreRingView>(R.id.scoreRing).setScore(0)

        findViewById<View>(R.id.btnBack).setOnClickListener { v ->
            V2Anim.pressBounce(v)
            // finish waits 100 ms so the press bounce can play.
            v.postDelayed({ finish() }, 100)
        }
        // This button only animates and starts no other action.
        findViewById<View>(R.id.btnAiReport).setOnClickListener { v ->
            V2Anim.pressBounce(v)
        }
    }
}
