package app.telnetia.ui.v2

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

private class SearchTextWatcher(
    private val text: EditText,
    private val activity: ScannedAudioInboxV725Activity,
) : TextWatcher {
    private var last = 0L

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    /**
     * Each edit stamps `last`, and only the callback whose stamp is still `last` applies. Edits at
     * 0 and 100 ms fire at 220 ms (skipped) and 320 ms (applied).
     */
    override fun afterTextChanged(s: Editable?) {
        val stamp = System.currentTimeMillis()
        last = stamp
        // Debounce: only the most recent edit updates the search query.
        text.postDelayed({
            // The delayed callback can run after the activity closes, so finishing or destroyed
            // activities are skipped.
            if (stamp == last && !activity.isFinishing && !activity.isDestroyed) {
                activity.searchQuery = s?.toString().orEmpty()
                activity.refresh()
            }
        }, 220)
    }
}
