package app.telnetia

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.telnetia.analytics.BehaviorTracker
import app.telnetia.analytics.PubscaleAttribution
import app.telnetia.audio.AudioLibraryBootstrap
import app.telnetia.audio.V32AudioWatchScheduler
import app.telnetia.conversion.TelnetiaConversionEngine
import app.telnetia.data.PreferencesManager
import app.telnetia.data.QueueMigrationVerifier
import app.telnetia.data.TelnetiaDatabase
import app.telnetia.funnel.V32FunnelTracker
import app.telnetia.notifications.TelnetiaRetention
import app.telnetia.revenue.AudioNewFileWatcher
import app.telnetia.runtime.TelnetiaCrashGuard
import app.telnetia.tracking.TelnetiaRuntimeOpenTracker
import app.telnetia.ui.premium.TelnetiaPremiumRuntime
import app.telnetia.ui.v2.QueueStartupRepair
import app.telnetia.util.CrashLogger
import app.telnetia.v40h.TelnetiaV40HCreditSyncRecovery
import app.telnetia.v42.TelnetiaV42FinalTenRuntime

/**
 * The app process: holds the settings ([prefs]) and the Room database ([database]) that screens
 * and workers reach through `applicationContext as TelnetiaApplication`, and runs the start-up
 * hooks once per process.
 */
class TelnetiaApplication : Application() {

    /** Lazy: a PreferencesManager opens its file at once, and there is no base context before onCreate. */
    val prefs: PreferencesManager by lazy { PreferencesManager(this) }

    /** The single database instance of [TelnetiaDatabase.get], opened on first use. */
    val database: TelnetiaDatabase by lazy { TelnetiaDatabase.get(this) }

    /**
     * Crash loggers first, so a failure in a later hook is already recorded. Each hook is
     * best-effort: none of them may keep the app from starting.
     */
    override fun onCreate() {
        super.onCreate()
        runCatching { CrashLogger.install(this) }
        runCatching { TelnetiaEarlyCrashLogger.install(this) }
        runCatching { TelnetiaCrashGuard.install(this) }
        runCatching { BehaviorTracker.install(this) }
        runCatching { V32FunnelTracker.install(this) }
        runCatching { PubscaleAttribution.install(this) }
        runCatching { TelnetiaRuntimeOpenTracker.track(this) }
        runCatching { TelnetiaV42FinalTenRuntime.install(this) }
        runCatching { WalletUiCopyGuard.install(this) }
        runCatching { TelnetiaV40HCreditSyncRecovery.install(this) }
        runCatching { TelnetiaPremiumRuntime.install(this) }
        runCatching { QueueMigrationVerifier.runOnce(this) }
        runCatching { QueueStartupRepair.runOnce(this) }
        runCatching { AudioLibraryBootstrap.boot(this) }
        runCatching { AudioNewFileWatcher.install(this) }
        runCatching { V32AudioWatchScheduler.schedule(this) }
        runCatching { TelnetiaRetention.schedule(this) }
        runCatching { registerActivityLifecycleCallbacks(MarkActive) }
        runCatching { TelnetiaConversionEngine.install(this) }
    }

    /**
     * A screen coming to the front is the user being active: [TelnetiaRetention.markActive] resets
     * the idle days and the re-engagement ladder that its 12-hour check counts from. A screen
     * being created hands its intent to [PubscaleAttribution], so a click id in the link that
     * opened the app is kept for the attribution claim.
     */
    private object MarkActive : ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) = TelnetiaRetention.markActive(activity)
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Best-effort like the start-up hooks: an opaque data Uri (mailto:) has no query to read.
            runCatching { PubscaleAttribution.captureActivity(activity) }
        }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
