package app.telnetia.v40h

import android.content.Context

/**
 * No-op entry point; installs nothing.
 */
object TelnetiaV40HCreditSyncRecovery {
    /**
     * Keeps callers compiling. The context is ignored.
     */
    fun install(context: Context) = Unit
}
