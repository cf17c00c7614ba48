/*
 * Binds tap handling to views found by id. Fills card text by walking a view subtree depth-first
 * and writing to its first and last TextView.
 */
package app.telnetia.ui.v2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.telnetia.util.TapBounce

object V2CardUtils {
    fun bind(root: View, id: Int, action: (View) -> Unit) {
        root.findViewById<View>(id)?.let { v ->
            TapBounce.apply(v)
            v.isClickable = true
            v.isFocusable = true
            v.setOnClickListener { action(v) }
        }
    }

    fun write(root: View, id: Int, body: String, title: String? = null) {
        val v = root.findViewById<View>(id) as? ViewGroup ?: return
        val tvs = mutableListOf<TextView>()
        collect(v, tvs)
        title?.let { tvs.firstOrNull()?.text = it }
        // With only one TextView, first and last are the same view, so body overwrites any title
        // just written.
        tvs.lastOrNull()?.text = body
    }

    private fun collect(v: View, out: MutableList<TextView>) {
        if (v is TextView) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }
}
