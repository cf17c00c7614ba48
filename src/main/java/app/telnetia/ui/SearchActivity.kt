package app.telnetia.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.LiveData
import app.telnetia.TelnetiaApplication
import app.telnetia.data.Transcript
import app.telnetia.databinding.ItemSearchResultBinding
import app.telnetia.databinding.V2FragmentSearchBinding

/**
 * Search over the transcripts kept on this device (the home screen's Search tab). Each change of
 * the query swaps the Room query it observes ([app.telnetia.data.TranscriptDao.search]: words,
 * summary and file name); an empty query lists every transcript. A result opens its transcript.
 */
class SearchActivity : ComponentActivity() {

    private lateinit var binding: V2FragmentSearchBinding
    private var results: LiveData<List<Transcript>>? = null

    private val dao get() = (applicationContext as TelnetiaApplication).database.transcripts()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = V2FragmentSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.v2SearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = search(s?.toString().orEmpty().trim())
        })
        search("")
    }

    /** Only the latest query's results are shown: the previous query's observer is removed first. */
    private fun search(q: String) {
        results?.removeObservers(this)
        results = dao.search(q).also { live -> live.observe(this) { render(q, it) } }
    }

    private fun render(q: String, list: List<Transcript>) {
        val box = binding.v2SearchResults
        box.removeAllViews()
        if (list.isEmpty()) {
            box.addView(TextView(this).apply {
                text = if (q.isEmpty()) "No transcripts yet. Record or upload a call first." else "No transcripts match \"$q\"."
            })
            return
        }
        for (t in list) {
            val row = ItemSearchResultBinding.inflate(layoutInflater, box, false)
            row.resultTitle.text = t.sourceName
            row.resultMeta.text = "${DateUtils.getRelativeTimeSpanString(t.createdAt)} · ${t.durationSeconds}s · ${t.language}"
            row.resultSnippet.text = snippet(t, q)
            row.root.setOnClickListener {
                startActivity(Intent(this, TranscriptDetailActivity::class.java)
                    .putExtra(TranscriptDetailActivity.EXTRA_ID, t.id)
                    .putExtra(TranscriptDetailActivity.EXTRA_SOURCE, TranscriptDetailActivity.SOURCE_LOCAL))
            }
            box.addView(row.root)
        }
    }

    /**
     * About 120 characters of the words around the first match; when the match is only in the
     * summary or the file name, the summary (or the words) from the start.
     */
    private fun snippet(t: Transcript, q: String): String {
        val text = t.transcriptText.replace('\n', ' ')
        val at = if (q.isEmpty()) -1 else text.indexOf(q, ignoreCase = true)
        if (at < 0) return (t.summaryText?.takeIf { it.isNotBlank() } ?: text).replace('\n', ' ').take(120)
        val from = (at - 40).coerceAtLeast(0)
        val to = (at + q.length + 80).coerceAtMost(text.length)
        return (if (from > 0) "…" else "") + text.substring(from, to) + (if (to < text.length) "…" else "")
    }
}
