package app.telnetia.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.widget.doAfterTextChanged
import app.telnetia.databinding.ActivityAutoFollowupBinding
import app.telnetia.ui.util.V2Anim
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ui.util.applyTelnetiaEdgeToEdge

/**
 * The AI hub's follow-up screen: AutoFollowUpLoader drafts a message from the call's transcript
 * (the newest call when no `call_id` is passed) into the editable body; the user picks where it
 * goes (email, WhatsApp or a note), edits, copies or sends it. Nothing is sent without the user
 * choosing the app to send with.
 */
class AutoFollowUpActivity : ComponentActivity() {

    private lateinit var b: ActivityAutoFollowupBinding
    private var channel = CHANNEL_EMAIL

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTelnetiaEdgeToEdge()
        super.onCreate(savedInstanceState)
        try { app.telnetia.ux.TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}
        try { app.telnetia.push.TelnetiaPushRegistrar.registerNow(this) } catch (_: Throwable) {}
        b = ActivityAutoFollowupBinding.inflate(layoutInflater)
        setContentView(b.root)
        applyContentSystemBarPadding()

        val name = intent.getStringExtra("contact_name")
        b.subtitle.text = name ?: "Follow-up draft"
        b.draftBody.doAfterTextChanged { b.charCount.text = "${it?.length ?: 0} characters" }
        AutoFollowUpLoader.load(this, intent.getLongExtra("call_id", -1L), name)

        b.tabEmail.setOnClickListener { select(CHANNEL_EMAIL) }
        b.tabWhatsapp.setOnClickListener { select(CHANNEL_WHATSAPP) }
        b.tabNote.setOnClickListener { select(CHANNEL_NOTE) }
        select(CHANNEL_EMAIL)

        b.btnBack.setOnClickListener { finish() }
        b.btnCopy.setOnClickListener { v ->
            V2Anim.pressBounce(v)
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Telnetia follow-up", b.draftBody.text.toString()))
            b.successBanner.show("Copied — review before sending")
        }
        b.btnSend.setOnClickListener { v ->
            V2Anim.pressBounce(v)
            send()
        }
        V2Anim.fadeUp(b.toolbar, 320, 0)
        V2Anim.fadeUp(b.draftCard, 350, 120)
    }

    private fun select(c: Int) {
        channel = c
        listOf(b.tabEmail, b.tabWhatsapp, b.tabNote).forEachIndexed { i, tab: TextView ->
            tab.setTypeface(null, if (i == c) Typeface.BOLD else Typeface.NORMAL)
            tab.alpha = if (i == c) 1f else 0.6f
        }
    }

    /**
     * Hands the draft to the chosen app. WhatsApp is asked for by package; when it is not
     * installed the ordinary share sheet opens instead.
     */
    private fun send() {
        val text = b.draftBody.text.toString()
        if (text.isBlank()) return
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        if (channel == CHANNEL_EMAIL) share.putExtra(Intent.EXTRA_SUBJECT, "Following up on our conversation")
        if (channel == CHANNEL_WHATSAPP) {
            try {
                startActivity(Intent(share).setPackage("com.whatsapp"))
                return
            } catch (_: ActivityNotFoundException) {
            }
        }
        startActivity(Intent.createChooser(share, "Send follow-up"))
    }

    private companion object {
        const val CHANNEL_EMAIL = 0
        const val CHANNEL_WHATSAPP = 1
        const val CHANNEL_NOTE = 2
    }
}
