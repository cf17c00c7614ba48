/*
 * Shows one card per remembered customer, built from a backend JSON response. onCreate draws the
 * screen with no cards, then load fetches the data in the background, refills the shared items
 * list and calls render again. render always rebuilds the whole view tree from items, so changing
 * items alone does not update the screen.
 */
package app.telnetia.ui.v2

import android.os.Bundle
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import app.telnetia.R
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ux.TelnetiaUxRuntimeFix
import kotlinx.coroutines.launch
import org.json.JSONObject

class CustomerMemoryV2Activity : BaseV2Activity() {
    private data class Customer(val name:String,val context:String,val lastSeen:String,val tags:List<String>)
    override fun layoutRes(): Int = R.layout.v2_activity_feature_blank
    private val items = mutableListOf<Customer>()
    /**
     * Each setup call is wrapped in runCatching, so if one fails the screen still renders and
     * loads.
     */
    override fun onCreate(s: Bundle?) { super.onCreate(s); runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }; runCatching { TelnetiaPushRegistrar.registerNow(this) }; render(); load() }
    /**
     * Removing the root's children first means a second call replaces the screen instead of
     * stacking a copy under it.
     */
    private fun render(){ val root=findViewById<FrameLayout>(R.id.v2_root); root.removeAllViews(); val ui=V2FeatureUi; val ctx=this; val s=ui.screen(ctx); val c=ui.column(ctx); c.addView(ui.headerRow(ctx,"Customer Memory"){finish()}); c.addView(ui.subtitle(ctx,"What we remember from each customer's calls. No contacts or call-log access — context comes only from transcripts you process."))
        items.forEach{ x->
            val card=ui.card(ctx,14); card.addView(ui.cardTitle(ctx,x.name)); card.addView(ui.cardBody(ctx,"Last call: ${x.lastSeen}",4)); card.addView(ui.cardBody(ctx,x.context,10))
            // Tags ["vip","spanish"] render as "• vip • spanish".
            if(x.tags.isNotEmpty()) card.addView(ui.cardBody(ctx,"• "+x.tags.joinToString(" • "),8))
            c.addView(card)
        }
        s.addView(c); root.addView(s)
    }
    /**
     * A non-Ok outcome returns without clearing items or re-rendering, so the current list stays
     * on screen. A missing or empty "customers" array re-renders with no cards. A missing name
     * becomes "Unknown".
     */
    private fun load(){ lifecycleScope.launch { val out=V2BackendBridge.getJson(this@CustomerMemoryV2Activity,"/api/mobile/customers"); if(out !is V2BackendBridge.Outcome.Ok) return@launch; items.clear(); val customers=(out.value as JSONObject).optJSONArray("customers") ?: run{render();return@launch}; if(customers.length()==0){render();return@launch}; for(i in 0 until customers.length()){val o=customers.getJSONObject(i); val tags=mutableListOf<String>(); val t=o.optJSONArray("tags"); if(t!=null)for(j in 0 until t.length())tags.add(t.getString(j)); items.add(Customer(o.optString("name","Unknown"),o.optString("context",""),o.optString("last_seen",""),tags))}; render() } }
}
