package app.telnetia.growth

import android.content.Context
import app.telnetia.revenue.RevenueFeatureTracker

/**
 * Growth-screen events (demo calls, folder guide, empty-inbox rescue, locked features). They go
 * into the revenue feature queue of [RevenueFeatureTracker], which batches them to the backend,
 * so they stay apart from the journey state and the behaviour tracker that the same screens
 * also feed.
 */
object RevenueGrowthEvents {

    @JvmStatic
    fun track(context: Context, event: String, props: Map<String, Any?> = emptyMap()) {
        // The tracker drops events until it is installed; installing is a no-op after the first
        // call, so each growth screen can simply make sure of it here.
        runCatching {
            RevenueFeatureTracker.install(context)
            RevenueFeatureTracker.track(event, props)
        }
    }
}
