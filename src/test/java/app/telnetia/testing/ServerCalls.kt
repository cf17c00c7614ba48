package app.telnetia.testing

import android.content.Context
import app.telnetia.auth.SessionManager
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals

/**
 * The replacement server ([TestBackend]) as another device would use it: the tests set up accounts and
 * processed calls through its HTTP API, and read back what it stored.
 */
object ServerCalls {
    /** One request to the server; asserts a 200 answer and returns its body. */
    fun http(method: String, path: String, token: String?, body: ByteArray? = null, type: String? = null): String {
        val c = URL(TestBackend.server.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", type)
            c.outputStream.use { it.write(body) }
        }
        assertEquals(200, c.responseCode)
        return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** A new account named [name] with password `secret123`; returns its token and user id. */
    fun signUp(email: String, name: String = "Ana"): Pair<String, Long> {
        val r = JSONObject(http("POST", "/api/auth/signup", null, """{"email":"$email","password":"secret123","name":"$name"}""".toByteArray(), "application/json"))
        return r.getString("token") to r.getJSONObject("user").getLong("id")
    }

    /** A new account (see [signUp]) whose session is saved on the device; returns its user id. */
    fun signIn(context: Context, email: String, name: String = "Ana"): Long {
        val (token, id) = signUp(email, name)
        SessionManager.saveAuth(context, token, id, email, name)
        return id
    }

    /**
     * Processes a [seconds] long WAV carrying [words] (see [Wav]) as the app's upload does, or sends it to
     * another upload [path] (e.g. the asynchronous `/api/call/upload`); returns the call id.
     */
    fun upload(token: String, name: String, words: String, seconds: Int = 20, path: String = "/api/mobile/transcribe"): Long {
        val boundary = "b0undary"
        val out = ByteArrayOutputStream()
        out.write("--$boundary\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"$name\"\r\nContent-Type: audio/wav\r\n\r\n".toByteArray())
        out.write(Wav.bytes(seconds, words))
        out.write("\r\n--$boundary--\r\n".toByteArray())
        return JSONObject(http("POST", path, token, out.toByteArray(), "multipart/form-data; boundary=$boundary")).getLong("call_id")
    }
}
