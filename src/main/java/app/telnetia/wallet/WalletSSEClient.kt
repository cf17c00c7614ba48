/*
 * Keeps one Server-Sent Events connection open to the wallet stream endpoint and passes each
 * event's balance fields to WalletStore.updateFromPush. start launches a single loop on an IO
 * coroutine scope, and stop sets a flag and cancels both the in-flight HTTP call and the job.
 * Failed connections are retried with a doubling delay between 1 s and 30 s. The loop ends for
 * good after three 404 responses in a row. The state shared between the caller thread and the loop
 * sits in volatile fields.
 */
package app.telnetia.wallet

import android.content.Context

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * SSE loop stops permanently after 3 consecutive HTTP 404 responses.
 * Any other error (e.g. a temporary 401/403) still retries with backoff.
 */
object WalletSSEClient {

    /**
     * Starts true, so the loop runs only after start clears it.
     */
    @Volatile private var stopped = true
    private var context: Context? = null
    private var workJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // track consecutive 404s — after 3, stop permanently
    @Volatile private var consecutive404 = 0

    /**
     * A read timeout of 0 disables read timeouts, so an idle but open event stream is not dropped.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Kept so that stop can abort the blocking execute and line reads from another thread, which
     * coroutine cancellation alone does not interrupt.
     */
    private var call: Call? = null

    val connected: Boolean get() = _connected
    @Volatile private var _connected = false

    fun start(ctx: Context) {
        context = ctx.applicationContext
        // A second start while the loop is active only refreshes the context.
        if (workJob?.isActive == true) return
        stopped = false
        workJob = scope.launch { runLoop() }
    }

    fun stop() {
        stopped = true
        call?.cancel()
        workJob?.cancel()
        workJob = null
        _connected = false
    }

    private suspend fun runLoop() {
        var backoffMs = 1_000L
        while (!stopped) {
            try {
                connectOnce()
                // connectOnce also returns normally when there is no token or the stream ends. In
                // that case the delay stays at 1 s, so retries happen every second.
                backoffMs = 1_000L
            } catch (t: Throwable) {
                // 3 consecutive 404s: stop permanently
                if (t.message?.contains("404") == true) {
                    // The 404 is recognised from the "sse 404" message thrown by connectOnce.
                    consecutive404++
                    if (consecutive404 >= 3) {
                        _connected = false
                        // After this return the job is no longer active, so a later start call
                        // launches a new loop.
                        return  // stop permanently
                    }
                } else {
                    consecutive404 = 0  // reset on different error
                }
            }
            _connected = false
            if (stopped) break
            delay(backoffMs)
            // Successive failures wait 1, 2, 4, 8, 16 s, then 30 s each time.
            backoffMs = minOf(backoffMs * 2, 30_000L)
        }
    }

    @Throws(IOException::class)
    private fun connectOnce() {
        val ctx = context ?: return
        val rawToken = WalletStore.tokenProvider(ctx) ?: return
        // A token that already carries the "Bearer " prefix is used unchanged, so the prefix is
        // not added twice.
        val bearer = if (rawToken.startsWith("Bearer ", ignoreCase = true)) rawToken else "Bearer $rawToken"
        val url = "${WalletStore.baseUrl.trimEnd('/')}/api/mobile/wallet/stream"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", bearer)
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .build()
        val c = client.newCall(req)
        call = c
        c.execute().use { resp ->
            if (!resp.isSuccessful) throw RuntimeException("sse ${resp.code}")
            val body = resp.body?.source() ?: throw RuntimeException("no body")
            _connected = true
            consecutive404 = 0  // reset 404 counter on successful connect
            val buf = StringBuilder()
            // Each "data:" line is appended to the buffer, and a blank line dispatches the
            // buffered event. Several data lines are joined without a separator. Other fields,
            // such as "event:" and "id:", are ignored.
            while (!stopped && !body.exhausted()) {
                val line = body.readUtf8Line() ?: break
                if (line.isEmpty()) {
                    val payload = buf.toString().trim()
                    buf.clear()
                    if (payload.isNotEmpty()) handlePayload(payload)
                } else if (line.startsWith("data:")) {
                    buf.append(line.removePrefix("data:").trim())
                }
            }
        }
    }

    private fun handlePayload(json: String) {
        try {
            val obj = org.json.JSONObject(json)
            // Fields missing from the payload default to 0 or false, and malformed JSON is
            // recorded and skipped.
            WalletStore.updateFromPush(
                obj.optLong("balance", 0L),
                obj.optLong("sub_balance", 0L),
                obj.optBoolean("sub_active", false),
            )
        } catch (t: Throwable) { app.telnetia.util.SilentCatch.record(t) }
    }
}
