package app.telnetia.ui.v2

import android.content.Context
import android.util.Log
import app.telnetia.util.SilentCatch
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import app.telnetia.util.TelnetiaDomain

/**
 * Resuelve el call_id numérico que usa el backend para un V2AudioItem.
 *
 * Estrategia: consulta /api/mobile/home y busca en recent_transcripts /
 * recent_calls la transcripción cuyo filename / file_name / title / name /
 * audio_name coincida con el nombre del item (sin extensión).
 */
object TranscriptResolver {

    private const val TAG = "TranscriptResolver"
    private val BASE_URL: String get() = TelnetiaDomain.API_BASE_URL.trimEnd('/')

    /**
     * Devuelve el call_id numérico o -1 si no lo encontramos.
     */
    fun resolveCallId(ctx: Context, item: V2AudioItem): Long {
        // -1 covers every failure: no token, failed fetch, empty name, no match.
        val token = readAuthToken(ctx) ?: return -1L
        val home = fetchHome(token) ?: return -1L

        // "Call 01.m4a" becomes "call 01"; a name with no dot is kept whole.
        val needle = item.name.substringBeforeLast('.').trim().lowercase(Locale.ROOT)
        // An empty needle would be contained in every field and match the first entry.
        if (needle.isEmpty()) return -1L

        // Exact name matches are searched first, then loose ones; within each pass recent_transcripts
        // is searched before recent_calls; a match without a positive id keeps searching.
        val arrays = listOf("recent_transcripts", "recent_calls")
        for (exact in listOf(true, false)) {
            for (key in arrays) {
                val arr = home.optJSONArray(key) ?: continue
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val matched = if (exact) matchesExactly(obj, needle) else matchesItem(obj, needle)
                    if (matched) {
                        val id = readCallId(obj)
                        if (id > 0) {
                            Log.i(TAG, "matched ${item.name} -> call_id=$id via $key")
                            return id
                        }
                    }
                }
            }
        }
        return -1L
    }

    private fun matchesExactly(obj: JSONObject, needle: String): Boolean {
        val fields = listOf("filename", "file_name", "title", "name", "audio_name")
        return fields.any { f ->
            obj.optString(f, "").lowercase(Locale.ROOT).trim().substringBeforeLast('.') == needle
        }
    }

    private fun matchesItem(obj: JSONObject, needle: String): Boolean {
        // Compara por varios campos con substring insensible a mayúsculas.
        val fields = listOf("filename", "file_name", "title", "name", "audio_name")
        for (f in fields) {
            val v = obj.optString(f, "").lowercase(Locale.ROOT).trim()
            if (v.isEmpty()) continue
            // Compara contra el nombre sin extensión y también aceptando substring
            val base = v.substringBeforeLast('.')
            // Matches either way round, so "call" and "call 01" match each other.
            if (base == needle || base.contains(needle) || needle.contains(base)) return true
        }
        return false
    }

    private fun readCallId(obj: JSONObject): Long {
        // Prueba varias claves posibles para el id, en orden.
        val keys = listOf("call_id", "id", "transcript_id", "callId", "transcriptId")
        for (k in keys) {
            // Missing or non-numeric values give -1; zero and negatives are skipped too.
            val v = obj.optLong(k, -1L)
            if (v > 0L) return v
        }
        return -1L
    }

    private fun fetchHome(token: String): JSONObject? {
        val url = URL("$BASE_URL/api/mobile/home")
        var conn: HttpURLConnection? = null
        return try {
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $token")
                // This blocks; on the Android main thread the connect throws, and the catch below
                // turns that into null.
                connectTimeout = 8_000
                readTimeout = 10_000
            }
            val code = conn.responseCode
            // Any non-2xx status returns null without reading the body.
            if (code !in 200..299) return null
            val body = BufferedReader(InputStreamReader(conn.inputStream))
                .use { it.readText() }
            JSONObject(body)
        } catch (e: Throwable) {
            Log.w(TAG, "fetchHome failed: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun readAuthToken(ctx: Context): String? {
        // Intento primero por reflexión sobre SessionManager (bearerHeader(ctx)),
        // luego métodos de token en INSTANCE, con fallback a SharedPrefs.
        val candidates = listOf(
            "app.telnetia.auth.SessionManager",
            "app.telnetia.session.SessionManager",
            "app.telnetia.SessionManager"
        )
        // Order: each class in turn, bearerHeader then the token getters, then SharedPreferences;
        // the first non-blank value wins.
        for (clazzName in candidates) {
            try {
                val clazz = Class.forName(clazzName)
                // bearerHeader(ctx) puede devolver "Bearer <token>"
                try {
                    // Finds only methods declared on this class itself; isAccessible allows
                    // private ones.
                    val method = clazz.getDeclaredMethod("bearerHeader", Context::class.java)
                    method.isAccessible = true
                    // With no INSTANCE the receiver is null, which works only for a static method;
                    // otherwise invoke throws and is recorded.
                    val instance = runCatching {
                        clazz.getField("INSTANCE").get(null)
                    }.getOrNull()
                    val header = method.invoke(instance, ctx)?.toString()
                    if (!header.isNullOrBlank()) {
                        // Strips the prefix so fetchHome does not send "Bearer" twice; the match
                        // is case-sensitive.
                        return header.removePrefix("Bearer ").trim().ifBlank { null }
                    }
                } catch (e: Throwable) {
                    SilentCatch.record(e)
                }
                // Alternativa: métodos de token en INSTANCE
                val instance = runCatching { clazz.getField("INSTANCE").get(null) }.getOrNull()
                if (instance != null) {
                    val candidateMethods = listOf("getToken", "getAuthToken", "getAccessToken", "token")
                    for (mName in candidateMethods) {
                        try {
                            val m = clazz.getDeclaredMethod(mName)
                            m.isAccessible = true
                            val v = m.invoke(instance)?.toString()
                            // Returned as-is, with no prefix stripping.
                            if (!v.isNullOrBlank()) return v
                        } catch (e: Throwable) {
                            SilentCatch.record(e)
                        }
                    }
                }
            } catch (e: Throwable) {
                // siguiente candidato
                SilentCatch.record(e)
            }
        }
        // Fallback final: SharedPreferences comunes
        for (prefName in listOf("telnetia_session", "session", "auth")) {
            try {
                val prefs = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                // Keys are tried in this order within each preferences file.
                for (k in listOf("auth_token", "token", "access_token", "jwt", "bearer")) {
                    val v = prefs.getString(k, null)
                    if (!v.isNullOrBlank()) return v
                }
            } catch (e: Throwable) {
                SilentCatch.record(e)
            }
        }
        return null
    }
}
