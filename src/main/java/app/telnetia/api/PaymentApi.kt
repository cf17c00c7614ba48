/*
 * Calls a payment backend over HTTP to create a Razorpay order, verify a completed payment and
 * look up an order's status. The order id that createOrder returns is what verify and status take,
 * along with the payment id and signature for verify. Each call runs a blocking OkHttp request on
 * the IO dispatcher using one shared client, and adds an Authorization header normalised by
 * bearer. Any non-2xx reply is thrown as an IOException carrying the code and body, and the JSON
 * reply is mapped into a response object, with defaults for most fields.
 */
package app.telnetia.api

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject
import app.telnetia.util.TelnetiaDomain

/**
 * Razorpay backend client.
 *
 * Routes:
 *   POST /api/payments/razorpay/create-order  -> { order_id, amount, currency, credits, plan_id, plan_label, key_id }
 *   POST /api/payments/razorpay/verify        -> { status, order_id, credits, balance, credited, success }
 *   GET  /api/payments/status/{orderId}       -> { status, credits, balance, credited, plan_id }
 */
object PaymentApi {

    private val BASE: String get() = TelnetiaDomain.API_BASE_URL.trimEnd('/')
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * This one client is shared by all three calls, so they use the same connection pool.
     */
    private val client = OkHttpClient()

    // ============================== CREATE ORDER ==============================

    suspend fun createOrder(
        planId: String,
        source: String,
        token: String
    ): CreateOrderResp = withContext(Dispatchers.IO) {
        val bodyJson = JSONObject()
            .put("plan_id", planId)
            .put("source", source)
        val req = Request.Builder()
            .url("$BASE/api/payments/razorpay/create-order")
            .addHeader("Authorization", bearer(token))
            .post(bodyJson.toString().toRequestBody(JSON))
            .build()
        // use closes the response after the body is read once into raw, which is an empty string
        // when there is no body. JSONObject throws if raw is not valid JSON. getString throws when
        // order_id or key_id is missing, while the other fields fall back to defaults.
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}: $raw")
            val json = JSONObject(raw)
            CreateOrderResp(
                orderId = json.getString("order_id"),
                amount = json.getInt("amount"),
                currency = json.optString("currency", "INR"),
                credits = json.optInt("credits", 0),
                planId = json.optString("plan_id", planId),
                planLabel = json.optString("plan_label", json.optString("label", planId)),
                keyId = json.getString("key_id")
            )
        }
    }

    // =============================== VERIFY ===================================

    suspend fun verify(
        orderId: String,
        paymentId: String,
        signature: String,
        token: String
    ): VerifyResp = withContext(Dispatchers.IO) {
        val bodyJson = JSONObject()
            .put("razorpay_order_id", orderId)
            .put("razorpay_payment_id", paymentId)
            .put("razorpay_signature", signature)
        val req = Request.Builder()
            .url("$BASE/api/payments/razorpay/verify")
            .addHeader("Authorization", bearer(token))
            .post(bodyJson.toString().toRequestBody(JSON))
            .build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}: $raw")
            val json = JSONObject(raw)
            // Backend may return { success: true, status?: "CREDITED", ... }
            VerifyResp(
                status = json.optString(
                    "status",
                    if (json.optBoolean("success", false)) "CREDITED" else "UNKNOWN"
                ),
                orderId = json.optString("order_id", orderId),
                credits = json.optInt("credits", 0),
                balance = json.optInt("balance", 0),
                credited = json.optBoolean("credited", false) || json.optBoolean("success", false)
            )
        }
    }

    // =============================== STATUS ===================================

    suspend fun status(orderId: String, token: String): StatusResp =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$BASE/api/payments/status/$orderId")
                .addHeader("Authorization", bearer(token))
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string() ?: ""
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}: $raw")
                val json = JSONObject(raw)
                // Missing fields become "UNKNOWN", 0, false or an empty plan id, so a bare {}
                // still parses.
                StatusResp(
                    status = json.optString("status", "UNKNOWN"),
                    credits = json.optInt("credits", 0),
                    balance = json.optInt("balance", 0),
                    credited = json.optBoolean("credited", false),
                    planId = json.optString("plan_id", "")
                )
            }
        }

    /**
     * The token is trimmed and gets a prefix only when none is present, checked
     * case-insensitively. So "abc" becomes "Bearer abc", and " bearer abc " becomes "bearer abc".
     */
    private fun bearer(token: String): String {
        val t = token.trim()
        return if (t.startsWith("Bearer ", ignoreCase = true)) t else "Bearer $t"
    }
}
