/*
 * Installs the wallet bridge at most once per process and, on demand, paints an activity's system
 * bars dark and rewrites known wallet placeholder texts anywhere in its view tree. A separate call
 * enables scripting and overview layout on a WebView and injects a style block once per page.
 * Every entry point wraps its work in runCatching, so failures are dropped silently.
 */
package app.telnetia.v42

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object TelnetiaV42FinalTenRuntime {
    const val PATCH_ID = "TELNETIA_V42K_MISSING_V42_RUNTIME_REPAIR"

    /**
     * compareAndSet lets only the first caller, on any thread, reach the bridge.
     */
    private val installed = AtomicBoolean(false)

    fun install(application: Application) {
        if (!installed.compareAndSet(false, true)) return
        runCatching {
            TelnetiaV42WalletBridge.install(application)
        }
    }

    /**
     * Safe to repeat in the sense that install returns at once after the first call and labels
     * change only on exact matches.
     */
    fun healNow(activity: Activity) {
        runCatching {
            install(activity.application)
            activity.window.statusBarColor = Color.rgb(5, 13, 28)
            activity.window.navigationBarColor = Color.rgb(5, 13, 28)
            activity.window.decorView.systemUiVisibility =
                activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            repairWalletLabels(activity.window.decorView)
        }
    }

    /**
     * Depth-first over the whole tree; text is trimmed and lowercased before exact comparison, so
     * " Syncing Credits... " also matches.
     */
    private fun repairWalletLabels(root: View?) {
        if (root == null) return

        if (root is TextView) {
            val text = root.text?.toString()?.trim().orEmpty()
            val normalized = text.lowercase(Locale.US)

            if (
                normalized == "0 credits syncing..." ||
                normalized == "0 credits syncing" ||
                normalized == "credits syncing..."
            ) {
                root.text = "0 Credits available"
            }

            // The two groups of strings do not overlap, so at most one rewrite applies per view.
            if (normalized == "syncing credits...") {
                root.text = "Syncing..."
            }
        }

        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                repairWalletLabels(root.getChildAt(i))
            }
        }
    }

    fun repairWebView(webView: WebView) {
        runCatching {
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.loadWithOverviewMode = true
            webView.settings.useWideViewPort = true
            webView.settings.builtInZoomControls = false
            webView.settings.displayZoomControls = false
            webView.setBackgroundColor(Color.WHITE)

            // The style is added only when its id is absent, so repeated calls keep one element
            // and never update its CSS.
            val js = """
                (function(){
                  var css='*{box-sizing:border-box} body{font-family:system-ui,-apple-system,Segoe UI,sans-serif!important} input,button,select,textarea{max-width:100%!important;font-size:16px!important} button,.btn,[type=submit],a[href*="checkout"],a[href*="razorpay"]{min-height:48px!important;border-radius:14px!important}';
                  var s=document.getElementById('sx-v42k-webfix');
                  if(!s){s=document.createElement('style');s.id='sx-v42k-webfix';s.innerHTML=css;document.head.appendChild(s);}
                })();
            """.trimIndent()

            webView.evaluateJavascript(js, null)
        }
    }
}
