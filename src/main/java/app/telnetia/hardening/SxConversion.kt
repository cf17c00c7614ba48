package app.telnetia.hardening

import android.content.Context
import android.net.Uri

// Contact/conversion helpers: the WhatsApp support number and gated nudges.
object SxConversion {
    /**
     * This is the same prefs file name used by the other Sx objects, so all their keys share one
     * store.
     */
    private const val PREF = "sx_hardening"

    // Public support line.
    fun whatsappNumber(): String = SxConfig.WHATSAPP

    // wa.me link to the support number with the given message prefilled.
    fun whatsappUri(msg: String): String =
        "https://wa.me/${SxConfig.WHATSAPP.replace("+", "")}?text=${Uri.encode(msg)}"

    // Monetization nudges are collapsed; never shown.
    fun mayShow(ctx: Context, nudgeKey: String): Boolean = SxFlags.NUDGES_ENABLED
}
