package app.telnetia.growth

import android.content.Context
import app.telnetia.analytics.PubscaleAttribution

/**
 * Install attribution for the behaviour events of [TelnetiaV38EventSync]. It claims, once per
 * install, the campaign values that [PubscaleAttribution] captured from the link the app was
 * opened with, and hands them out as `pid` (the attribution provider), `campaign` and `clickid`.
 * Nothing is sent from here; the values ride along on each event.
 */
object TelnetiaV39AttributionClient {
    private const val PREF = "telnetia_v39_attribution"

    /**
     * Copies the captured attribution once a click id exists; until then every call looks again,
     * because the link may arrive after the first events. [force] copies again even when claimed.
     */
    @JvmStatic
    fun claimIfNeeded(context: Context, force: Boolean) {
        val p = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (!force && !p.getString("clickid", null).isNullOrBlank()) return
        val captured = PubscaleAttribution.payload(context)
        val clickId = captured.optString("click_id")
        if (clickId.isBlank()) return
        p.edit()
            .putString("pid", captured.optString("provider", "pubscale"))
            .putString("campaign", captured.optString("external_offer_id").ifBlank { captured.optString("goal") })
            .putString("clickid", clickId)
            .putLong("claimed_at_ms", System.currentTimeMillis())
            .apply()
    }

    /** The claimed values; empty before a claim, and blank values are left out. */
    @JvmStatic
    fun attributionMap(context: Context): Map<String, String> {
        val p = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return listOf("pid", "campaign", "clickid")
            .mapNotNull { key -> p.getString(key, null)?.takeIf { it.isNotBlank() }?.let { key to it } }
            .toMap()
    }
}
