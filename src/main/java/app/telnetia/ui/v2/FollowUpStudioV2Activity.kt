/*
 * Builds a follow-up draft for one of four channels from a call name, transcript and summary
 * received as intent extras, shows it in an editable field, and lets the user copy or share the
 * edited text. onCreate reads the extras into the lateinit fields, wires the tab, copy, share and
 * regenerate buttons, and then selects the email channel. switchChannel records the channel and
 * calls renderDraft, which runs the pure companion generator and overwrites the field. Copy and
 * share read the field's current text, so edits last until the next channel switch or regenerate.
 */
package app.telnetia.ui.v2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import app.telnetia.R
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ux.TelnetiaUxRuntimeFix

/** Follow-Up Studio. Drafts across email/WhatsApp/SMS/note, user reviews before sending. */
class FollowUpStudioV2Activity : AppCompatActivity() {

    /**
     * These three are assigned in onCreate before the first switchChannel call reads them, and
     * reading them earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var callName: String
    private lateinit var transcript: String
    private lateinit var summary: String
    /**
     * Read by renderDraft to choose a template and by share to decide whether to attach a subject.
     */
    private var active = Channel.EMAIL

    enum class Channel { EMAIL, WHATSAPP, SMS, NOTE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Best effort: failures here must not block the screen.
        try {
            TelnetiaUxRuntimeFix.applySafeSystemBars(this)
        } catch (e: Throwable) {
        }
        try {
            TelnetiaPushRegistrar.registerNow(this)
        } catch (e: Throwable) {
        }

        V2Theme.apply(this)
        setContentView(R.layout.v2_activity_follow_up_studio)

        (findViewById<ScrollView?>(R.id.v2_root))?.let { V725LayoutGuard.protectScroll(it) }

        // Missing extras fall back to a label or an empty string, so generateDraft never receives
        // null. With an empty transcript and summary, it produces the default next step and no
        // recap.
        callName = intent.getStringExtra(EXTRA_CALL_NAME) ?: "Recent call"
        transcript = intent.getStringExtra(EXTRA_TRANSCRIPT) ?: ""
        summary = intent.getStringExtra(EXTRA_SUMMARY) ?: ""

        findViewById<View?>(R.id.v2_followup_back)?.setOnClickListener { finish() }
        findViewById<TextView?>(R.id.v2_followup_call_name)?.text = callName

        findViewById<View?>(R.id.v2_tab_email)?.setOnClickListener { switchChannel(Channel.EMAIL) }
        findViewById<View?>(R.id.v2_tab_whatsapp)?.setOnClickListener { switchChannel(Channel.WHATSAPP) }
        findViewById<View?>(R.id.v2_tab_sms)?.setOnClickListener { switchChannel(Channel.SMS) }
        findViewById<View?>(R.id.v2_tab_note)?.setOnClickListener { switchChannel(Channel.NOTE) }

        findViewById<View?>(R.id.v2_followup_copy)?.setOnClickListener { copy() }
        findViewById<View?>(R.id.v2_followup_share)?.setOnClickListener { share() }
        // Regenerate uses the same stored inputs, so in effect it discards the user's edits and
        // restores the generated text.
        findViewById<View?>(R.id.v2_followup_regenerate)?.setOnClickListener { renderDraft() }

        // This first render also sets the channel label, which no layout default would do.
        switchChannel(Channel.EMAIL)
    }

    private fun switchChannel(c: Channel) {
        active = c
        findViewById<TextView?>(R.id.v2_followup_channel_label)?.text = when (c) {
            Channel.EMAIL -> "Email draft"
            Channel.WHATSAPP -> "WhatsApp draft"
            Channel.SMS -> "SMS draft"
            Channel.NOTE -> "Internal note"
        }
        // Each switch regenerates the draft, so edits made under the previous channel are lost.
        renderDraft()
    }

    private fun renderDraft() {
        val draft = generateDraft(active, callName, transcript, summary)
        findViewById<EditText?>(R.id.v2_followup_body)?.setText(draft)
    }

    /**
     * Reads the edited field instead of regenerating, so copy and share send what the user sees.
     * It returns an empty string if the view is absent.
     */
    private fun currentBody(): String =
        findViewById<EditText?>(R.id.v2_followup_body)?.text?.toString().orEmpty()

    private fun copy() {
        val clip = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clip.setPrimaryClip(ClipData.newPlainText("Telnetia follow-up", currentBody()))
        Toast.makeText(this, "Copied — review before sending", Toast.LENGTH_SHORT).show()
    }

    private fun share() {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, currentBody())
            // Only email gets a subject, built from callName, which defaults to "Recent call".
            if (active == Channel.EMAIL) {
                putExtra(Intent.EXTRA_SUBJECT, "Follow up: $callName")
            }
        }
        startActivity(Intent.createChooser(shareIntent, "Share — review before sending"))
    }

    companion object {
        const val EXTRA_CALL_NAME = "extra_call_name"
        const val EXTRA_TRANSCRIPT = "extra_transcript"
        const val EXTRA_SUMMARY = "extra_summary"

        /**
         * A pure function of its inputs. Keyword flags taken from the combined lowercased text
         * pick a next-step phrase, and the channel picks the template that uses it.
         */
        fun generateDraft(
            c: Channel,
            name: String,
            transcript: String,
            summary: String,
        ): String {
            // The space keeps the transcript's last word from joining the summary's first word
            // into a false match. Matching is by substring, so "costly" sets the price flag and
            // "today's" sets the urgency flag.
            val lower = (transcript + " " + summary).lowercase()
            val mentionsPrice = lower.contains("price") || lower.contains("cost") || lower.contains("budget")
            val mentionsDemo = lower.contains("demo") || lower.contains("trial")
            val mentionsObjection = lower.contains("expensive") || lower.contains("compare") || lower.contains("competitor")
            val mentionsUrgency = lower.contains("urgent") || lower.contains("asap") || lower.contains("today")

            // Demo beats price, and price beats objection. For example, text containing "trial"
            // and "budget" yields "schedule the demo we discussed". Urgency never changes the step
            // and only adds a sentence.
            val nextStep = when {
                mentionsDemo -> "schedule the demo we discussed"
                mentionsPrice -> "share the pricing breakdown you asked for"
                mentionsObjection -> "address the points you raised and share a fair comparison"
                else -> "continue the conversation we started"
            }

            return when (c) {
                Channel.EMAIL -> buildString {
                    append("Hi,\n\n")
                    append("Thanks for the conversation today.\n\n")
                    // The recap is added only when the summary has non-whitespace text. take(400)
                    // cuts it at 400 characters with no ellipsis.
                    if (summary.isNotBlank()) {
                        append("Quick recap of what we covered:\n")
                        append(summary.take(400))
                        append("\n\n")
                    }
                    append("Next, I'll $nextStep.\n")
                    if (mentionsUrgency) append("Given the timeline you mentioned, I'll move on this today.\n")
                    append("\n")
                    append("Let me know if I missed anything or you want to adjust direction.\n\n")
                    append("Best,\n[Your name]\n\n")
                    append("— Draft via Telnetia · review before sending —\n")
                }
                Channel.WHATSAPP -> buildString {
                    append("Hi! Thanks for the call earlier — really appreciate the time. ")
                    append("I'll $nextStep and circle back. ")
                    if (mentionsUrgency) append("Aiming to get back to you today. ")
                    append("Let me know if anything changes on your end 🙏\n\n")
                    append("— draft via Telnetia, review before sending\n")
                }
                Channel.SMS -> buildString {
                    append("Hi, thanks for the call. ")
                    append("I'll $nextStep. ")
                    if (mentionsUrgency) append("Will follow up today. ")
                    append("(draft — review before sending)")
                }
                Channel.NOTE -> buildString {
                    // The call name appears in the body only in this note form.
                    append("CALL: $name\n")
                    append("===\n")
                    if (summary.isNotBlank()) {
                        append("Recap:\n")
                        // Notes allow a longer recap than email, 600 characters against 400.
                        append(summary.take(600))
                        append("\n\n")
                    }
                    append("Signals:\n")
                    if (mentionsPrice) append("  • Pricing/budget discussed\n")
                    if (mentionsDemo) append("  • Demo or trial mentioned\n")
                    if (mentionsObjection) append("  • Objection / competitor reference\n")
                    if (mentionsUrgency) append("  • Urgency signal\n")
                    // The fallback bullet means the Signals section always has at least one line.
                    if (!mentionsPrice && !mentionsDemo && !mentionsObjection && !mentionsUrgency) {
                        append("  • No strong signals detected — confirm interest\n")
                    }
                    append("\n")
                    append("Next action: $nextStep\n\n")
                    append("— internal note via Telnetia —\n")
                }
            }
        }
    }
}
