/*
 * Shows the speaker text of the active or latest audio item in a single card. When there is no
 * item or the text is blank, the card shows a fixed message instead.
 */
package app.telnetia.ui.v2

import android.os.Bundle
import android.widget.ScrollView
import app.telnetia.R
import app.telnetia.push.TelnetiaPushRegistrar

class SpeakerSummariesV2Activity : BaseV2Activity() {
    override fun layoutRes() = R.layout.v2_activity_speaker_insights

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // Push registration errors are swallowed so the screen still opens.
        runCatching { TelnetiaPushRegistrar.registerNow(this) }
        findViewById<ScrollView?>(R.id.v2_root)?.let { V725LayoutGuard.protectScroll(it) }
        val item = V2AudioRepository.activeOrLatestItem()
        V2CardUtils.write(findViewById(android.R.id.content), R.id.v2_card1, item?.speakerText?.takeIf { it.isNotBlank() } ?: "Speaker insights appear after transcript processing.", "SPEAKER SUMMARIES")
    }
}
