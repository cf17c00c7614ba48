package app.telnetia.user

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps profile TextViews in step with [UserStore]: each bound view shows the current value at
 * once and again whenever a refresh lands, until the view is detached. Same pattern as
 * `WalletBinder` for the balance.
 */
object UserBinder {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val activeJobs: MutableMap<TextView, Job> = Collections.synchronizedMap(WeakHashMap())

    /** The name, or the e-mail's local part, or "Telnetia user". */
    fun bindNameTextView(textView: TextView): Job = bind(textView) { UserStore.displayName() }

    fun bindEmailTextView(textView: TextView, fallback: String): Job =
        bind(textView) { it.email?.takeIf { e -> e.isNotBlank() } ?: fallback }

    fun bindPlanTextView(textView: TextView, fallback: String): Job =
        bind(textView) { it.plan?.takeIf { p -> p.isNotBlank() } ?: fallback }

    /** One capital letter for the avatar circle. */
    fun bindInitialTextView(textView: TextView): Job = bind(textView) { UserStore.displayInitial() }

    @Synchronized
    private fun bind(textView: TextView, render: (UserStore.State) -> String): Job {
        // One live collector per view; binding again replaces the previous one.
        activeJobs.remove(textView)?.cancel()
        val job = scope.launch {
            UserStore.state.collect { state ->
                val text = render(state)
                mainHandler.post { textView.text = text }
            }
        }
        activeJobs[textView] = job
        textView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) {
                activeJobs.remove(textView)?.cancel()
                textView.removeOnAttachStateChangeListener(this)
            }
        })
        return job
    }
}
