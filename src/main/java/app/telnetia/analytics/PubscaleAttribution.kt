/*
 * Captures attribution query parameters from incoming deep-link URIs, stores them in private
 * SharedPreferences, and later returns them as JSON for outgoing events. captureActivity and
 * captureIntent both reduce to captureUri. captureUri keeps only allowed keys, cleans their
 * values, folds clickid into click_id, and stores the result only when click_id, hmac or app_hash
 * is present. payload reads the stored values back, adding a locally generated txn_id and capture
 * timestamps. enrich attaches that object to an event.
 */
package app.telnetia.analytics

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONObject
import java.util.UUID

object PubscaleAttribution {
  private const val PREFS = "telnetia_pubscale_attribution_v1"
  private const val FIRST_CAPTURED_MS = "first_captured_ms"
  private const val LAST_CAPTURED_MS = "last_captured_ms"
  private const val LOCAL_TXN_ID = "local_txn_id"
  /**
   * Query parameters read from a URI. clickid is an alias that captureUri folds into click_id, so
   * it is never stored under its own name.
   */
  private val allowedKeys = listOf(
    "external_offer_id",
    "goal",
    "click_id",
    "clickid",
    "hmac",
    "txn_id",
    "country",
    "app_id",
    "app_hash",
  )

  @JvmStatic
  fun install(context: Context) {
    val ctx = context.applicationContext
    ensureTxnId(ctx)
  }

  @JvmStatic
  fun captureActivity(activity: Activity?) {
    if (activity == null) return
    captureIntent(activity.applicationContext, activity.intent)
  }

  @JvmStatic
  fun captureIntent(context: Context?, intent: Intent?) {
    val ctx = context?.applicationContext ?: return
    val uri = intent?.data ?: return
    captureUri(ctx, uri, source = "intent")
  }

  @JvmStatic
  fun captureUri(context: Context?, uri: Uri?, source: String = "uri") {
    val ctx = context?.applicationContext ?: return
    val value = uri ?: return
    val values = mutableMapOf<String, String>()
    for (key in allowedKeys) {
      // A missing parameter and a whitespace-only one both end up empty and are skipped.
      val param = value.getQueryParameter(key)?.trim().orEmpty()
      if (param.isNotEmpty()) {
        values[key] = clean(param)
      }
    }
    // With ?clickid=abc alone, click_id becomes "abc". With ?click_id=x&clickid=abc, click_id
    // stays "x".
    values["clickid"]?.let { if (values["click_id"].isNullOrBlank()) values["click_id"] = it }
    values.remove("clickid")
    // A URI carrying, for example, only country and goal stores nothing and leaves earlier
    // captures untouched.
    if (!hasUsefulAttribution(values)) return
    store(ctx, values, source)
  }

  @JvmStatic
  fun payload(context: Context?): JSONObject {
    val ctx = context?.applicationContext ?: return JSONObject()
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val out = JSONObject()
    // canonicalKey plus distinct means click_id is looked up only once, even though both spellings
    // are in allowedKeys.
    for (key in allowedKeys.map { canonicalKey(it) }.distinct()) {
      val value = prefs.getString(key, null)
      if (!value.isNullOrBlank()) out.put(key, value)
    }
    // May create and persist a new local id as a side effect of reading.
    val txnId = ensureTxnId(ctx)
    // A txn_id captured from a URI takes precedence over the local id, which is stored under
    // local_txn_id but reported as txn_id.
    if (!out.has("txn_id")) out.put("txn_id", txnId)
    if (prefs.getLong(FIRST_CAPTURED_MS, 0L) > 0L) out.put(FIRST_CAPTURED_MS, prefs.getLong(FIRST_CAPTURED_MS, 0L))
    if (prefs.getLong(LAST_CAPTURED_MS, 0L) > 0L) out.put(LAST_CAPTURED_MS, prefs.getLong(LAST_CAPTURED_MS, 0L))
    if (out.length() > 0) out.put("provider", "pubscale")
    return out
  }

  @JvmStatic
  fun enrich(context: Context?, event: JSONObject): JSONObject {
    val pub = payload(context)
    // payload is empty only for a null context; the event is then returned unchanged.
    if (pub.length() == 0) return event
    // The event is mutated in place. The same pub object goes both at the top level and inside the
    // event's payload, which is either the existing payload extended or a newly created one.
    event.put("pubscale", pub)
    val payload = event.optJSONObject("payload") ?: JSONObject()
    payload.put("pubscale", pub)
    event.put("payload", payload)
    return event
  }

  private fun store(ctx: Context, values: Map<String, String>, source: String) {
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val now = System.currentTimeMillis()
    val editor = prefs.edit()
    // The first-capture time is written once; the last-capture time is updated on every store.
    if (prefs.getLong(FIRST_CAPTURED_MS, 0L) == 0L) editor.putLong(FIRST_CAPTURED_MS, now)
    editor.putLong(LAST_CAPTURED_MS, now)
    editor.putString("source", source.take(40))
    for ((key, value) in values) {
      // Keys absent from this capture keep their earlier stored values, so the stored set can mix
      // values from several URIs.
      if (value.isNotBlank()) editor.putString(key, value)
    }
    if (prefs.getString(LOCAL_TXN_ID, null).isNullOrBlank()) {
      editor.putString(LOCAL_TXN_ID, "snx_" + UUID.randomUUID().toString())
    }
    // apply updates the in-memory preferences at once and writes to disk asynchronously.
    editor.apply()
  }

  private fun ensureTxnId(ctx: Context): String {
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val existing = prefs.getString(LOCAL_TXN_ID, null)
    if (!existing.isNullOrBlank()) return existing
    val value = "snx_" + UUID.randomUUID().toString()
    prefs.edit().putString(LOCAL_TXN_ID, value).apply()
    return value
  }

  private fun canonicalKey(key: String): String =
    when (key) {
      "clickid" -> "click_id"
      else -> key
    }

  private fun hasUsefulAttribution(values: Map<String, String>): Boolean =
    !values["click_id"].isNullOrBlank() ||
      !values["hmac"].isNullOrBlank() ||
      !values["app_hash"].isNullOrBlank()

  /**
   * Strips NUL characters, trims, and caps the value at 220 characters.
   */
  private fun clean(v: String): String =
    v.replace("\u0000", "").trim().take(220)
}
