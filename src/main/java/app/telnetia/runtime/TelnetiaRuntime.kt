package app.telnetia.runtime

/**
 * Runtime identity for Telnetia client modules.
 */
object TelnetiaRuntime {
    /**
     * As a const val it is inlined at each use site, so callers pick up a new value only after
     * being rebuilt.
     */
    const val VERSION: String = "1.0.0"
}
