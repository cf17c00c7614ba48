/*
 * Starts the dashboard's first-launch coach-mark tour. It asks CoachMarks.shouldShow whether to
 * run. If so, it posts a delayed task on the window's decor view, and that task hands
 * CoachMarks.show five steps, one for each bottom tab from tabHome to tabProfile. The only gate in
 * this code is shouldShow, so repeat calls rely on it to avoid showing the tour twice.
 */
package app.telnetia.ui.util

import android.app.Activity
import app.telnetia.R

/**
 * Runs the first-launch onboarding coach marks over the dashboard's bottom
 * tabs (tabHome..tabProfile), if [CoachMarks.shouldShow] allows it.
 *
 * Usage:
 *
 *     HomeV2OnboardingHook.maybeRun(this)
 */
object HomeV2OnboardingHook {

    /**
     * Call this once the layout holding the tab ids is set. The delayed task only waits 800 ms; it
     * neither inflates nor checks for those views.
     */
    fun maybeRun(activity: Activity) {
        // When shouldShow is false, nothing is posted at all, so a skipped run costs no delay or
        // allocation.
        if (!CoachMarks.shouldShow(activity)) return

        // Delay so the bottom tab items have been laid out and have real bounds.
        activity.window.decorView.postDelayed({
            // This runs on the main thread through the decor view's message queue, 800 ms after
            // maybeRun. The step list and its literal copy are rebuilt on each run.
            CoachMarks.show(
                activity,
                listOf(
                    CoachMarks.Step(
                        targetId = R.id.tabHome,
                        title    = "Welcome to Telnetia",
                        body     = "Your home — recent calls and quick stats live here."
                    ),
                    CoachMarks.Step(
                        targetId = R.id.tabCalls,
                        title    = "Your call history",
                        body     = "Every call you've analyzed is here. Tap to replay or dive in."
                    ),
                    CoachMarks.Step(
                        targetId = R.id.tabSearch,
                        title    = "Search any moment",
                        body     = "Find any phrase across all your calls instantly."
                    ),
                    CoachMarks.Step(
                        targetId = R.id.tabAi,
                        title    = "AI insights hub",
                        body     = "Summaries, Coach scores, Follow-ups, and Deal Summaries — all in one tap."
                    ),
                    CoachMarks.Step(
                        targetId = R.id.tabProfile,
                        title    = "Account & subscription",
                        body     = "Manage your subscription, security, and settings here."
                    )
                )
            )
        }, 800L)
    }
}
