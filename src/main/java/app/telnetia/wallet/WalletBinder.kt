/*
 * Binds TextViews to WalletStore state, so each shown credit count follows every state change.
 * Each view holds at most one collecting job in a weak map. Rebinding cancels the previous job,
 * and detaching the view cancels it with no rebind on reattach.
 */
package app.telnetia.wallet

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.WeakHashMap

object WalletBinder {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val activeJobs: MutableMap<TextView, Job> = Collections.synchronizedMap(WeakHashMap())

    @JvmStatic
    @Synchronized
    fun bindTextView(textView: TextView, template: String = "%d credits"): Job {
        activeJobs.remove(textView)?.cancel()

        val job = scope.launch {
            WalletStore.state.collect { state ->
                val text = if (state.source == "init" && state.lastSyncMs == 0L) {
                    template.replace("%d", "…")
                } else {
                    String.format(template, WalletStore.displayTotal())
                }
                // Collection runs on a background dispatcher, so the view is updated only through
                // the main-thread handler.
                mainHandler.post {
                    textView.text = text
                }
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

    @JvmStatic
    fun bindNumberTo(textView: TextView): Job = bindTextView(textView, "%d")
}
