/*
 * Keeps a list of reminders in memory, copies it into a private SharedPreferences file, and sets
 * one AlarmManager broadcast per reminder aimed at ReminderReceiverV2. onCreate loads the stored
 * entries before the screen is first drawn. Adding goes through a title and kind dialog, then date
 * and time pickers. Removing cancels the alarm before the entry is dropped. Each change to items
 * is followed by persist and render, so both the stored copy and the views are rebuilt from the
 * list.
 */
package app.telnetia.ui.v2

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import app.telnetia.R
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ux.TelnetiaUxRuntimeFix

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ReminderSchedulerV2Activity : BaseV2Activity() {

    /**
     * id is the creation time in milliseconds. It is also the key prefix in preferences and, cut
     * to an Int, the PendingIntent request code.
     */
    data class Reminder(val id: Long, val title: String, val kind: String, val whenMillis: Long)

    /**
     * Filled once by load and written out in full by persist after every add or remove.
     */
    private val items = mutableListOf<Reminder>()
    private val fmt = SimpleDateFormat("EEE d MMM, h:mm a", Locale.getDefault())

    override fun layoutRes(): Int = R.layout.v2_activity_feature_blank
    /**
     * Each setup call swallows any Throwable, so a failure there does not stop load and render
     * from running.
     */
    override fun onCreate(s: Bundle?) { super.onCreate(s); try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}; try { TelnetiaPushRegistrar.registerNow(this) } catch (_: Throwable) {}
        load(); render() }

    private fun render() {
        val root = findViewById<FrameLayout>(R.id.v2_root)
        // The whole tree is rebuilt on each call, so render can run after any change without
        // leaving duplicate cards.
        root.removeAllViews()
        val scroll = V2FeatureUi.screen(this)
        val col = V2FeatureUi.column(this)
        col.addView(V2FeatureUi.headerRow(this, "Reminders") { finish() })
        col.addView(V2FeatureUi.subtitle(this, "Callbacks, demos, payment follow-ups. Stored on this device only."))
        col.addView(V2FeatureUi.primaryButton(this, "✦  Add reminder") { showAddDialog() })

        if (items.isEmpty()) {
            col.addView(V2FeatureUi.cardBody(this, "No reminders yet.", topDp = 22))
        } else {
            col.addView(V2FeatureUi.sectionLabel(this, "Upcoming", topDp = 22))
            // Sorts a copy for display only. items keeps insertion order, and the remove below
            // matches r by data-class equality.
            for (r in items.sortedBy { it.whenMillis }) {
                val c = V2FeatureUi.card(this)
                c.addView(V2FeatureUi.cardTitle(this, r.title))
                c.addView(V2FeatureUi.cardBody(this, "${r.kind}  •  ${fmt.format(r.whenMillis)}", topDp = 4))
                val del = TextView(this).apply {
                    text = "Remove"
                    setTextColor(ContextCompat.getColor(context, R.color.v2_cyan))
                    textSize = 14f
                    gravity = android.view.Gravity.END
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { topMargin = V2FeatureUi.dp(context, 6) }
                    // cancel runs first, rebuilding the PendingIntent from r.id. persist runs
                    // after remove, so the stored id set no longer lists r.
                    setOnClickListener { cancel(r); items.remove(r); persist(); render() }
                }
                c.addView(del); col.addView(c)
            }
        }
        scroll.addView(col); root.addView(scroll)
    }

    private fun showAddDialog() {
        val input = EditText(this).apply {
            hint = "What's the reminder?"; inputType = InputType.TYPE_CLASS_TEXT
            setTextColor(ContextCompat.getColor(context, R.color.v2_text_primary))
            setHintTextColor(ContextCompat.getColor(context, R.color.v2_text_secondary))
        }
        val kinds = arrayOf("Callback", "Demo", "Payment follow-up", "Proposal follow-up", "Closing call")
        // Updated by the single-choice listener. A blank title falls back to this kind name.
        var chosenKind = kinds[0]
        AlertDialog.Builder(this).setTitle("New reminder").setView(input)
            .setSingleChoiceItems(kinds, 0) { _, w -> chosenKind = kinds[w] }
            .setPositiveButton("Next") { _, _ ->
                val title = input.text.toString().ifBlank { chosenKind }
                // If either picker is dismissed, onPicked never runs and nothing is added. A time
                // already in the past is accepted as picked.
                pickDateTime { millis ->
                    val r = Reminder(System.currentTimeMillis(), title, chosenKind, millis)
                    items.add(r); persist(); schedule(r); render()
                    Toast.makeText(this, "Reminder set", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun pickDateTime(onPicked: (Long) -> Unit) {
        val cal = Calendar.getInstance()
        // Both pickers open at the current date and time. The month is zero-based in the callback
        // and in Calendar.set alike, so m passes straight through.
        DatePickerDialog(this, { _, y, m, d ->
            TimePickerDialog(this, { _, h, min ->
                val target = Calendar.getInstance().apply {
                    set(y, m, d, h, min, 0); set(Calendar.MILLISECOND, 0)
                }
                onPicked(target.timeInMillis)
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun schedule(r: Reminder) {
        val am = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(this, ReminderReceiverV2::class.java).apply {
            putExtra("title", r.title); putExtra("kind", r.kind); putExtra("id", r.id)
        }
        // toInt keeps only the low 32 bits of the millisecond id, and cancel must derive the same
        // code. FLAG_UPDATE_CURRENT replaces the extras if a matching intent already exists.
        val pi = PendingIntent.getBroadcast(this, r.id.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Falls back to an inexact alarm when exact alarms are not permitted
        try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, r.whenMillis, pi) }
        catch (_: SecurityException) { am.set(AlarmManager.RTC_WAKEUP, r.whenMillis, pi) }
    }

    private fun cancel(r: Reminder) {
        val am = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // PendingIntent matching ignores extras, so the same component and request code are enough
        // to find the alarm that schedule set.
        val intent = Intent(this, ReminderReceiverV2::class.java)
        val pi = PendingIntent.getBroadcast(this, r.id.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        am.cancel(pi)
    }

    private fun persist() {
        val p = getSharedPreferences("v2_reminders", MODE_PRIVATE)
        // clear wipes every key first, so removed reminders leave no stale entries. apply then
        // writes in the background.
        val ed = p.edit().clear()
        ed.putStringSet("ids", items.map { it.id.toString() }.toSet())
        for (r in items) {
            ed.putString("${r.id}.title", r.title)
            ed.putString("${r.id}.kind", r.kind)
            ed.putLong("${r.id}.when", r.whenMillis)
        }
        ed.apply()
    }

    private fun load() {
        val p = getSharedPreferences("v2_reminders", MODE_PRIVATE)
        val ids = p.getStringSet("ids", emptySet()) ?: emptySet()
        for (idStr in ids) {
            // An entry is skipped when its id does not parse, its title is missing, or its time is
            // missing or zero. A missing kind becomes Callback. No alarms are set again here.
            val id = idStr.toLongOrNull() ?: continue
            val title = p.getString("$id.title", null) ?: continue
            val kind = p.getString("$id.kind", "Callback") ?: "Callback"
            val `when` = p.getLong("$id.when", 0L)
            if (`when` > 0) items.add(Reminder(id, title, kind, `when`))
        }
    }
}
