package app.telnetia.ui.v2

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * onSearch runs on the main thread, about 280 ms after a keystroke, through the view's handler.
 */
class SearchTextWatcher(
    private val input: EditText,
    private val onSearch: (String) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun afterTextChanged(s: Editable?) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val q = s?.toString()?.trim().orEmpty()
        // Trimmed text under two characters, including empty or null, never starts a search.
        if (q.length < 2) return
        // Search only if the text is still the same after the delay.
        input.postDelayed({
            if (input.text.toString().trim() == q) onSearch(q)
        }, 280L)
    }
}
