package app.telnetia.audio

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.telnetia.R
import app.telnetia.ui.v2.ScannedAudioInboxV725Activity

/**
 * Opened from the new-recording alert of [V32AudioWatchJobService] (extra `count`: how many new
 * audio files the watch found). Nothing is processed from here: the user either goes to the inbox,
 * which rescans so the new files are listed for review and selection, or leaves.
 */
class V32NewRecordingReviewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_new_recording_review)
        val count = intent.getIntExtra("count", 0)
        findViewById<TextView>(R.id.v2_review_title).text = when {
            count == 1 -> "1 new recording found"
            count > 1 -> "$count new recordings found"
            else -> "New recording found"
        }
        findViewById<View>(R.id.v2_review_open).setOnClickListener {
            startActivity(Intent(this, ScannedAudioInboxV725Activity::class.java).putExtra("telnetia_start_scan", true))
            finish()
        }
        findViewById<View>(R.id.v2_review_later).setOnClickListener { finish() }
    }
}
