/*
 * Exposes an install entry point that takes the application and performs no work.
 */
package app.telnetia

import android.app.Application

object WalletUiCopyGuard {
    fun install(application: Application) {
        // Intentionally a no-op.
    }
}
