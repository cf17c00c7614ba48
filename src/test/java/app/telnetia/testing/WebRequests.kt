package app.telnetia.testing

import android.net.Uri
import android.webkit.WebResourceRequest

/** Navigations that a web page would make, for handing to the app's WebViewClient. */
object WebRequests {
    /** A main-frame GET of [url] that the user started (a tapped link or a redirect after it). */
    fun link(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
