/*
 * Gives app code, including Java callers through @JvmStatic, a single static entry point for
 * analytics events. install sets up the analytics identity and then the revenue tracker. Almost
 * every other method forwards its arguments unchanged to TelnetiaAnalyticsIdentity or
 * BehaviorRevenueTracker. The two exceptions at the end build their event name and payload here
 * instead.
 */
package app.telnetia.analytics

import android.content.Context

object BehaviorTracker {
  /**
   * Ensures the analytics identity first, then installs BehaviorRevenueTracker, passing the
   * caller's context to both as given.
   */
  fun install(context: Context) {
    TelnetiaAnalyticsIdentity.ensure(context)
    BehaviorRevenueTracker.install(context)
  }

  /**
   * userId may be null and is passed on without checking.
   */
  @JvmStatic fun identify(context: Context, userId: String?) = TelnetiaAnalyticsIdentity.identify(context, userId)
  @JvmStatic fun track(eventName: String) = BehaviorRevenueTracker.track(eventName)
  /**
   * Use this overload to attach free-form properties; the map may hold null values.
   */
  @JvmStatic fun track(eventName: String, payload: Map<String, Any?>) = BehaviorRevenueTracker.track(eventName, payload)

  @JvmStatic fun permissionSeen(name: String) = BehaviorRevenueTracker.permissionSeen(name)
  @JvmStatic fun permissionGranted(name: String) = BehaviorRevenueTracker.permissionGranted(name)
  @JvmStatic fun permissionDenied(name: String) = BehaviorRevenueTracker.permissionDenied(name)
  @JvmStatic fun scanStarted() = BehaviorRevenueTracker.scanStarted()
  /**
   * Same as the no-argument form, but with extra properties forwarded alongside the scan-start
   * event.
   */
  @JvmStatic fun scanStarted(extra: Map<String, Any?>) = BehaviorRevenueTracker.scanStarted(extra)
  @JvmStatic fun scanCompleted(recordingsFound: Int, durationMs: Long) = BehaviorRevenueTracker.scanCompleted(recordingsFound, durationMs)
  @JvmStatic fun scanFailed(reason: String) = BehaviorRevenueTracker.scanFailed(reason)
  @JvmStatic fun recordingsFound(count: Int) = BehaviorRevenueTracker.recordingsFound(count)
  @JvmStatic fun inboxEmptySeen() = BehaviorRevenueTracker.inboxEmptySeen()
  @JvmStatic fun summaryCtaSeen() = BehaviorRevenueTracker.summaryCtaSeen()
  @JvmStatic fun summaryGenerateClicked() = BehaviorRevenueTracker.summaryGenerateClicked()
  @JvmStatic fun summaryStarted() = BehaviorRevenueTracker.summaryStarted()
  @JvmStatic fun summaryCompleted(durationMs: Long, success: Boolean) = BehaviorRevenueTracker.summaryCompleted(durationMs, success)
  @JvmStatic fun summaryFailed(reason: String) = BehaviorRevenueTracker.summaryFailed(reason)
  @JvmStatic fun lockedFeatureSeen(feature: String) = BehaviorRevenueTracker.lockedFeatureSeen(feature)
  @JvmStatic fun paywallSeen(trigger: String) = BehaviorRevenueTracker.paywallSeen(trigger)
  @JvmStatic fun paywallCtaClicked(trigger: String) = BehaviorRevenueTracker.paywallCtaClicked(trigger)
  @JvmStatic fun planSelected(plan: String) = BehaviorRevenueTracker.planSelected(plan)
  @JvmStatic fun checkoutClicked(plan: String?) = BehaviorRevenueTracker.checkoutClicked(plan)
  @JvmStatic fun checkoutAbandoned(plan: String?) = BehaviorRevenueTracker.checkoutAbandoned(plan)
  /**
   * Both plan and amountInr are nullable and forwarded as is, so an unknown amount reaches the
   * tracker as null rather than zero.
   */
  @JvmStatic fun paymentSuccess(plan: String?, amountInr: Int?) = BehaviorRevenueTracker.paymentSuccess(plan, amountInr)
  @JvmStatic fun paymentFailed(reason: String?) = BehaviorRevenueTracker.paymentFailed(reason)
  /**
   * BehaviorRevenueTracker has no dedicated method for this case, so the event is tracked by name.
   * A null reason becomes "", so the payload always carries a reason key. For example,
   * paymentCancelled(null) sends {"reason": ""}.
   */
  @JvmStatic fun paymentCancelled(reason: String?) = BehaviorRevenueTracker.track("payment_cancelled", mapOf("reason" to (reason ?: "")))
  /**
   * Tracked by name with a one-entry payload holding the non-null source.
   */
  @JvmStatic fun whatsappClicked(source: String) = BehaviorRevenueTracker.track("whatsapp_conversion_clicked", mapOf("source" to source))
}
