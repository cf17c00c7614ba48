/*
 * Holds a marker id and an install hook whose body does nothing.
 */
package app.telnetia.v42

import android.app.Application

object TelnetiaV42WalletBridge {
    const val PATCH_ID = "TELNETIA_WALLET_STORE_SOURCE_OF_TRUTH"

    fun install(application: Application) {
        // Intentionally a no-op.
    }
}
