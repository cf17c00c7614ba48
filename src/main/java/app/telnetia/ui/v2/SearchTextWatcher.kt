package app.telnetia.ui.v2

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Feeds the inbox search box into the activity's search query, on the main thread through the
 * view's handler. The typed text is trimmed; a single character is too broad to start a search,
 * while an emptied box clears the search.
 */
class SearchTextWatcher(
    private val text: EditText,
    private val activity: ScannedAudioInboxV725Activity,
) : TextWatcher {
    private var last = 0L

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    /**
     * Each edit stamps `last`, and only the callback whose stamp is still `last` applies. Edits at
     * 0 and 100 ms fire at 220 ms (skipped) and 320 ms (applied). A one-character edit still stamps,
     * so it cancels the search waiting from an earlier edit.
     */
    override fun afterTextChanged(s: Editable?) {
        val stamp = System.currentTimeMillis()
        last = stamp
        val q = s?.toString()?.trim().orEmpty()
        if (q.length == 1) return
        // Debounce: only the most recent edit updates the search query.
        text.postDelayed({
            // The delayed callback can run after the activity closes, so finishing or destroyed
            // activities are skipped.
            if (stamp == last && !activity.isFinishing && !activity.isDestroyed) {
                activity.searchQuery = q
                activity.refresh()
            }
        }, 220)
    }
}
