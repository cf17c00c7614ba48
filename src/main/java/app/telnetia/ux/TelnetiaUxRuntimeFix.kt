/*
 * Paints an activity's system bars dark, lets it draw edge to edge, and pads its content view by
 * the bar and cutout insets, using fixed dp minimums when an inset is zero. The second entry point
 * enables scripting on a WebView and repeatedly injects a page script that adds safe-area CSS,
 * hides download buttons and some upsell dialogs on wallet-like URLs, rewrites some wording and
 * shrinks a chat widget. Both swallow every Throwable, so a failure can leave the work half
 * applied.
 */
package app.telnetia.ux

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.webkit.WebView
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic

object TelnetiaUxRuntimeFix {
    /**
     * Both bars get this dark colour, which is why the light-icon flags are cleared below.
     */
    private val telnetiaDark = Color.rgb(7, 17, 31)

    @JvmStatic
    fun applySafeSystemBars(activity: Activity) {
        try {
            activity.window.statusBarColor = telnetiaDark
            activity.window.navigationBarColor = telnetiaDark

            val decor = activity.window.decorView
            // Masks out just one bit, keeping every other visibility flag the decor already has.
            decor.systemUiVisibility = decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

            if (Build.VERSION.SDK_INT >= 26) {
                decor.systemUiVisibility = decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            }

            // From API 30 the window draws behind the bars, so only the listener's padding keeps
            // content clear of them.
            if (Build.VERSION.SDK_INT >= 30) {
                activity.window.setDecorFitsSystemWindows(false)
            }

            val content = activity.findViewById<View>(android.R.id.content) ?: return
            // Padding is captured once, so every inset pass adds to this base rather than to its
            // own earlier result.
            val left = content.paddingLeft
            val top = content.paddingTop
            val right = content.paddingRight
            val bottom = content.paddingBottom

            content.setOnApplyWindowInsetsListener { view, insets ->
                val topInset: Int
                val bottomInset: Int

                if (Build.VERSION.SDK_INT >= 30) {
                    val safe = insets.getInsets(
                        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                    )
                    topInset = safe.top
                    bottomInset = safe.bottom
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        topInset = insets.systemWindowInsetTop
                        bottomInset = insets.systemWindowInsetBottom
                    }
                }

                // A zero inset is replaced by 24dp on top or 10dp at the bottom; at density 2.75 a
                // missing top inset adds (24 * 2.75).toInt() = 66 px.
                view.setPadding(
                    left,
                    top + (if (topInset > 0) topInset else dp(view, 24)),
                    right,
                    bottom + (if (bottomInset > 0) bottomInset else dp(view, 10))
                )

                insets
            }

            // Posted so the listener receives a dispatch even when insets were already applied
            // before it was set.
            content.post { content.requestApplyInsets() }
        } catch (_: Throwable) {
        }
    }

    @JvmStatic
    fun repairWalletWebView(webView: WebView) {
        try {
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true

            val handler = Handler(Looper.getMainLooper())
            // A cleared reference turns later queued runs into no-ops instead of keeping the
            // WebView alive.
            val ref = WeakReference(webView)

            for (i in 0 until 19) {
                handler.postDelayed({
                    try {
                        ref.get()?.evaluateJavascript(webUxJavascript, null)
                    } catch (_: Throwable) {
                    }
                }, i * 450L)
            }
        } catch (_: Throwable) {
        }
    }

    private fun dp(v: View, value: Int): Int {
        // Truncates toward zero: 10dp at density 1.5 gives 15 px.
        return (value * v.resources.displayMetrics.density).toInt()
    }

    /**
     * Reuses one style element by id, so repeated runs overwrite its CSS instead of adding copies.
     * Button hiding and chat moves need a wallet-like URL; dialog hiding and text rewrites scan
     * every body element on every page.
     */
    private val webUxJavascript = """
(function(){
  try {
    var href = String((window.location && window.location.href) || "");
    var isWalletFlow = /wallet|checkout|payment|pricing|login|signin|razorpay|buy/i.test(href);

    var style = document.getElementById("telnetia-v41m-web-ux");
    if (!style) {
      style = document.createElement("style");
      style.id = "telnetia-v41m-web-ux";
      document.head.appendChild(style);
    }

    style.textContent =
      "html,body{min-height:100dvh!important;overflow-x:hidden!important;}" +
      "body{padding-top:max(18px,env(safe-area-inset-top))!important;padding-bottom:max(18px,env(safe-area-inset-bottom))!important;}" +
      "header,.header,.topbar,.navbar,nav{padding-top:max(8px,env(safe-area-inset-top))!important;}" +
      "input,button,a{touch-action:manipulation!important;}" +
      ".toast,.snackbar,[role='status']{z-index:2147483647!important;}" +
      "dialog,[role='dialog'],.modal{max-width:calc(100vw - 32px)!important;}";

    if (isWalletFlow) {
      var clickable = Array.prototype.slice.call(document.querySelectorAll("a,button"));
      clickable.forEach(function(el){
        var text = String(el.innerText || el.textContent || el.getAttribute("aria-label") || "").trim();
        var link = String(el.href || el.getAttribute("href") || "");
        if (/Get Telnetia/i.test(text) || /telnetia-latest\.apk|\/download\//i.test(link)) {
          el.style.display = "none";
          el.setAttribute("aria-hidden", "true");
          el.setAttribute("tabindex", "-1");
        }
      });
    }

    var nodes = Array.prototype.slice.call(document.querySelectorAll("body *"));
    nodes.forEach(function(el){
      var text = String(el.innerText || el.textContent || "").trim();

      if (/Saira AI|Telnetia guide/i.test(text) &&
          /unlock|credits|pro|purchase/i.test(text) &&
          !/Complete your Telnetia purchase/i.test(text)) {
        var box = el.closest("[role='dialog'],dialog,.modal,.MuiDialog-root,.fixed,.absolute") || el;
        box.style.display = "none";
        box.setAttribute("aria-hidden", "true");
      }

      if (/use your Telnetia Android app account/i.test(text)) {
        el.textContent = text.replace(
          /Just hit use your Telnetia Android app account[^.]*\./i,
          "Use the same Telnetia Android app account, then continue here."
        );
      }

      if (/Pro ₹299\/month/i.test(text)) {
        el.textContent = text.replace(/Pro ₹299\/month/g, "Pro ₹299/month");
      }
    });

    if (isWalletFlow) {
      var chat = document.querySelector("[class*='chat'],[id*='chat'],[aria-label*='chat']");
      if (chat) {
        chat.style.bottom = "calc(18px + env(safe-area-inset-bottom))";
        chat.style.right = "14px";
        chat.style.transform = "scale(0.86)";
        chat.style.transformOrigin = "bottom right";
        chat.style.zIndex = "20";
      }
    }
  } catch(e) {}
})();
""".trimIndent()
}
