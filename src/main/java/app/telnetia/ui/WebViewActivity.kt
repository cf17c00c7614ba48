package app.telnetia.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import app.telnetia.data.PreferencesManager
import app.telnetia.databinding.ActivityWebviewBinding
import app.telnetia.util.TelnetiaDomain

/**
 * Shows a page of the Telnetia web app (sign-in, password reset, account, help, chat, packs)
 * inside the app. Pages come from the backend host, [TelnetiaDomain.API_BASE_URL] plus the path;
 * links to other hosts open outside the app.
 */
class WebViewActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_PATH = "path"
        const val EXTRA_TITLE = "title"
        const val EXTRA_FRESH_SESSION = "fresh_session"

        /**
         * [path] is relative to the backend host, e.g. "/forgot-password". With [freshSession]
         * (the sign-in page) the web session starts empty; otherwise the signed-in user's token
         * goes along as the `sn_token` cookie, as at checkout, so account pages know the user.
         */
        @JvmStatic
        @JvmOverloads
        fun launch(context: Context, path: String, title: String, freshSession: Boolean = false) {
            val intent = Intent(context, WebViewActivity::class.java)
                .putExtra(EXTRA_PATH, path)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_FRESH_SESSION, freshSession)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private lateinit var binding: ActivityWebviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = intent.getStringExtra(EXTRA_TITLE) ?: "Telnetia"

        val base = TelnetiaDomain.API_BASE_URL.trimEnd('/')
        val path = intent.getStringExtra(EXTRA_PATH).orEmpty().ifBlank { "/" }
        val url = base + (if (path.startsWith("/")) path else "/$path")
        val baseHost = Uri.parse(base).host

        runCatching {
            val cookies = CookieManager.getInstance()
            if (intent.getBooleanExtra(EXTRA_FRESH_SESSION, false)) {
                cookies.removeAllCookies(null)
            } else {
                val token = PreferencesManager(this).authToken
                if (!token.isNullOrBlank()) cookies.setCookie(base, "sn_token=${Uri.encode(token)}; Path=/; SameSite=Lax")
            }
            cookies.flush()
        }

        with(binding.webview) {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val target = request.url
                    if (target.host == baseHost) return false
                    // Another host or scheme (mail, phone, store) is left to the system.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, target)) }
                    return true
                }
            }
            loadUrl(url)
        }
    }

    @Deprecated("Deprecated in Android framework; kept for the web history")
    override fun onBackPressed() {
        if (binding.webview.canGoBack()) binding.webview.goBack()
        else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        runCatching { binding.webview.destroy() }
        super.onDestroy()
    }
}
