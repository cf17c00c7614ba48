package app.telnetia.growth

import android.app.Activity

/**
 * Joins the summary screens to the V38 adaptive journey. Seeing a summary is recorded as a
 * summary event, which moves the journey's recommendation on to the locked premium insights, and
 * the journey card is offered on the screen under the journey's own per-source limits.
 */
object TelnetiaV38SummaryPremiumBridge {

    @JvmStatic
    fun install(activity: Activity, source: String) {
        TelnetiaV38JourneyState.record(activity, "summary_screen_viewed", mapOf("screen" to activity.javaClass.simpleName, "source" to source))
        TelnetiaV38AdaptiveJourney.install(activity, source)
    }
}
