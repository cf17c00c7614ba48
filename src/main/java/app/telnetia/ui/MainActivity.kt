/*
 * Hosts the web app in a WebView once onboarding is complete, after running best-effort startup
 * hooks. When onboarding is not done, onCreate hands off to OnboardingActivity and stops before
 * any view exists. Otherwise it configures the WebView, loads the base URL or a validated
 * deeplink, and routes back presses through WebView history. Two fields carry state across Android
 * callbacks: fileCb links the page's file chooser to onActivityResult through request code 101,
 * and pendingPermReq links a page's microphone request to onRequestPermissionsResult.
 */
package app.telnetia.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import app.telnetia.R
import app.telnetia.TelnetiaApplication
import app.telnetia.conversion.TelnetiaConversionBrain
import app.telnetia.notifications.TelnetiaPushNotifier
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.update.TelnetiaUpdateChecker
import app.telnetia.util.TelnetiaDomain
import app.telnetia.ux.TelnetiaUxRuntimeFix

class MainActivity : ComponentActivity() {
    private lateinit var webView: WebView
    /**
     * Page file-chooser callback, held until onActivityResult answers it; at most one is stored,
     * and a newer chooser request answers the older one with null first.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * Capture request from the page that is parked while the RECORD_AUDIO runtime prompt is
     * showing; onRequestPermissionsResult grants or denies it and clears it.
     */
    private var pendingPermReq: PermissionRequest? = null

    /**
     * Evaluated on every access; the cast throws ClassCastException if the application object is
     * of another class.
     */
    private val app get() = applicationContext as TelnetiaApplication

    /** The hosted web app lives at the backend's base URL. */
    private val webAppUrl = TelnetiaDomain.API_BASE_URL.trimEnd('/') + "/"

    override fun onCreate(savedInstanceState: Bundle?) {
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        // Each hook is wrapped so that an exception in it cannot abort onCreate before the
        // redirect or the WebView setup.
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }

        // Seed conversion/session state.
        runCatching { TelnetiaConversionBrain.onActivityOpened(this, "MainActivity") }

        // Ask notification permission early
        TelnetiaPushNotifier.requestPermissionIfNeeded(this)

        // Register push token (best-effort)
        runCatching {
            TelnetiaPushRegistrar.registerNow(this)
        }
        // Update check (best-effort)
        runCatching {
            TelnetiaUpdateChecker.checkOnAppOpen(this)
        }

        // Dismiss the splash screen right away
        splash.setKeepOnScreenCondition { false }

        // This check runs after push registration and the update check, so those also run on first
        // launch. Calling finish() inside onCreate skips onResume and onPause, so the
        // still-uninitialised lateinit webView is never touched there.
        if (!app.prefs.onboardingComplete) {
            startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return
        }

        setContentView(R.layout.activity_main)
        applyContentSystemBarPadding(this)
        webView = findViewById(R.id.webview)
        configureWebView()
        askRequiredPermissions()

        // Third-party cookie acceptance is set per WebView instance, so this has to run after
        // webView is looked up.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        // Support deeplinks — appended to the start URL
        val deeplink = intent?.getStringExtra("deeplink")
        // A blank or missing extra loads the base URL, and deeplinkUrl falls back to the base when
        // the joined URL would change the origin.
        val startUrl = if (deeplink.isNullOrBlank()) webAppUrl
                       else deeplinkUrl(webAppUrl, deeplink)
        webView.loadUrl(startUrl)
        runCatching { TelnetiaUxRuntimeFix.repairWalletWebView(webView) }

        // Back goes through WebView history first and closes the activity only when there is
        // nothing left to go back to.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
    }

    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            loadWithOverviewMode = true
            useWideViewPort = true
            // The token is appended to the default user agent, not put in its place.
            userAgentString += " TelnetiaApp/1.0"
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url.toString()
                if (u.startsWith(webAppUrl) ||
                    (req.url.scheme == "https" && (req.url.host == "audio-host.example" ||
                        req.url.host == "www.audio-host.example"))) return false
                return try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    true
                } catch (_: Exception) { false }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(req: PermissionRequest) {
                // Grant, deny and the runtime permission prompt all run on the UI thread,
                // whichever thread delivered the request.
                runOnUiThread {
                    // Only the hosted web app's own origin may be granted capture resources.
                    val base = Uri.parse(webAppUrl)
                    val origin = req.origin
                    // Uri.getPort is -1 when no port is written, so an origin with an explicit
                    // ":443" does not match a base without one, and is denied.
                    if (origin.scheme != base.scheme || origin.host != base.host || origin.port != base.port) {
                        req.deny(); return@runOnUiThread
                    }
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in req.resources) {
                        // When the mic is not yet granted, the request is parked and the system
                        // prompt is raised. RECORD_AUDIO is then missing, so
                        // askRequiredPermissions always asks, and the result callback always comes
                        // back.
                        if (!hasMic()) { pendingPermReq = req; askRequiredPermissions(); return@runOnUiThread }
                    }
                    // Every resource in the request is granted together, not only audio.
                    req.grant(req.resources)
                }
            }
            override fun onShowFileChooser(wv: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams?): Boolean {
                // The earlier callback is answered with null before being replaced, so the WebView
                // is not left waiting on it.
                fileCb?.onReceiveValue(null); fileCb = cb
                // Uses the page's own chooser intent when params are given, and otherwise falls
                // back to picking any openable audio file.
                val intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE); type = "audio/*"
                }
                // Returning true tells the WebView that the callback will be answered later. On
                // failure, the callback is dropped and false is returned.
                return try { startActivityForResult(Intent.createChooser(intent, "Select audio"), 101); true }
                catch (_: Exception) { fileCb = null; false }
            }
        }
    }

    private fun deeplinkUrl(base: String, deeplink: String): String {
        val candidate = base.trimEnd('/') + deeplink
        val baseUri = Uri.parse(base)
        val parsed = Uri.parse(candidate)
        return if (parsed.scheme == baseUri.scheme && parsed.host == baseUri.host &&
            parsed.userInfo == null && parsed.port == baseUri.port) candidate else base
    }

    private fun hasMic() = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Always includes RECORD_AUDIO, and adds the notification and media-audio permissions on API
     * 33 and above. Only permissions that are not yet granted are requested, under code 200. When
     * nothing is missing, no prompt appears and no result callback follows.
     */
    private fun askRequiredPermissions() {
        val need = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= 33) {
                add(Manifest.permission.POST_NOTIFICATIONS)
                add(Manifest.permission.READ_MEDIA_AUDIO)
            }
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (need.isNotEmpty()) ActivityCompat.requestPermissions(this, need.toTypedArray(), 200)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The parked request is taken and cleared on any permission result, whatever the
        // requestCode. It is granted only if every requested permission was granted. An empty
        // result array, which comes from an interrupted prompt, leads to a denial.
        val p = pendingPermReq; pendingPermReq = null
        if (p != null) {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) p.grant(p.resources)
            else { p.deny(); Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show() }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        // Only the file-chooser result started with code 101 is handled here.
        if (requestCode != 101) return
        var uris: Array<Uri>? = null
        if (resultCode == Activity.RESULT_OK && data != null) {
            val clip = data.clipData
            // A multi-select result arrives as clipData and a single pick as data. An OK result
            // with neither gives an empty array, while a cancel or a null intent leaves uris null.
            uris = if (clip != null) Array(clip.itemCount) { clip.getItemAt(it).uri }
            else data.data?.let { arrayOf(it) } ?: emptyArray()
        }
        // The callback is answered exactly once and then cleared, so a later chooser does not
        // answer it again.
        fileCb?.onReceiveValue(uris); fileCb = null
    }

    /**
     * The WebView is resumed after the activity and paused before it, mirroring the lifecycle
     * order.
     */
    override fun onResume()  { super.onResume();  webView.onResume() }
    override fun onPause()   { webView.onPause(); super.onPause() }
}
