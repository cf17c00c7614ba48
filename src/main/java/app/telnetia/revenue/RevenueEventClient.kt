package app.telnetia.revenue

import android.content.Context

/**
 * Event client of the revenue screens and the new-audio watcher. It feeds the same batched queue
 * as [RevenueFeatureTracker]; [install] must come first because the track calls carry no context.
 */
object RevenueEventClient {

    @JvmStatic
    fun install(context: Context) = RevenueFeatureTracker.install(context)

    /** [proFeature] tells whether [feature] is one of the locked Pro features. */
    @JvmStatic
    fun trackFeature(event: String, feature: String, proFeature: Boolean) =
        RevenueFeatureTracker.track(event, mapOf("feature" to feature, "pro_feature" to proFeature))

    /**
     * Only the file extension and a size bucket describe the audio: no name or path leaves the
     * device. [notified] tells whether a review notification was shown, [action] what it offers.
     */
    @JvmStatic
    fun trackAudio(event: String, ext: String, sizeBucket: String, notified: Boolean, action: String?) =
        RevenueFeatureTracker.track(event, mapOf("ext" to ext, "size_bucket" to sizeBucket, "notified" to notified, "action" to action))
}
