/*
 * Adds a dismissible guidance panel to a screen's view tree and adjusts buttons and text views for
 * touch and accessibility. install resolves a screen name, either passed in or taken from the root
 * view's resource entry name, and normalizes it. It walks the whole tree to apply the touch
 * tweaks, then stops if a SharedPreferences flag marks that screen as dismissed. Otherwise it
 * picks a container and inserts a panel whose text is chosen by substring matching on the name.
 * The close control writes the same key that isDismissed reads, so dismissals stay in effect only
 * while the normalized names do not change.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale

object TelnetiaGuidedUx {
    /**
     * Set on every built panel; hasGuidePanel compares the target's direct children against it, so
     * repeated installs do not stack panels.
     */
    private const val PANEL_TAG = "telnetia_guided_ux_panel_v3"
    private const val PREFS = "telnetia_guided_ux"
    /**
     * The dismissal key is this prefix plus the normalized screen name, for example
     * "dismissed_home" for "HomeFragment".
     */
    private const val DISMISSED_PREFIX = "dismissed_"

    /**
     * Each entry point from here to ensure delegates to install(root, screenName); the Context
     * arguments are ignored because root.context is used instead.
     */
    @JvmStatic fun install(root: View?) = install(root, null)
    @JvmStatic fun install(context: Context?, root: View?) = install(root, null)
    @JvmStatic fun install(context: Context?, root: View?, screenName: String?) = install(root, screenName)
    @JvmStatic fun installGuide(root: View?) = install(root, null)
    @JvmStatic fun installGuidance(root: View?) = install(root, null)
    @JvmStatic fun apply(root: View?) = install(root, null)
    @JvmStatic fun apply(root: View?, screenName: String?) = install(root, screenName)
    @JvmStatic fun attach(root: View?) = install(root, null)
    @JvmStatic fun attach(root: View?, screenName: String?) = install(root, screenName)
    @JvmStatic fun ensure(root: View?) = install(root, null)
    /**
     * Does nothing and returns Unit for any context.
     */
    @JvmStatic fun ensureChannels(context: Context?) = Unit

    @JvmStatic
    fun install(root: View?, screenName: String?) {
        // A null root installs nothing and touches no views.
        if (root == null) return
        try {
            // With no explicit name and a root without an id, inferScreen yields "", which matches
            // no branch in guidanceCopy and gives the dismissal key "dismissed_".
            val screen = normalizeScreen(screenName ?: inferScreen(root))
            // Runs before the dismissal check, so the touch and accessibility changes still apply
            // on screens whose guide was hidden.
            improveTouchAndAccessibility(root)
            if (isDismissed(root.context, screen)) return
            // Null only for a non-ViewGroup root or a ScrollView without a ViewGroup child; in
            // that case no panel is added.
            val target = findBestContainer(root) ?: return
            // Only direct children of the chosen target are checked, matching where addPanelSafely
            // places the panel.
            if (hasGuidePanel(target)) return
            addPanelSafely(target, buildPanel(target.context, screen))
        } catch (_: Throwable) {
            // The guide is optional; any failure while installing it is ignored.
        }
    }

    private fun buildPanel(context: Context, screen: String): LinearLayout {
        val copy = guidanceCopy(screen)
        // The panel@ label lets the close listener below remove the outer panel rather than the
        // inner row or text view.
        return LinearLayout(context).apply panel@{
            tag = PANEL_TAG
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14))
            background = roundedBackground(context, Color.rgb(8, 22, 46), Color.rgb(68, 151, 255), 22)
            // Gives the whole panel one spoken summary built from the same title and body that are
            // shown.
            contentDescription = "Guided help. ${copy.title}. ${copy.body}"

            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(context).apply {
                    text = copy.step
                    setTextColor(Color.rgb(167, 210, 255))
                    textSize = 11.5f
                    typeface = Typeface.DEFAULT_BOLD
                    letterSpacing = 0.08f
                    gravity = Gravity.CENTER
                    setPadding(dp(context, 10), dp(context, 5), dp(context, 10), dp(context, 5))
                    background = roundedBackground(context, Color.rgb(14, 50, 96), Color.rgb(80, 170, 255), 999)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(TextView(context).apply {
                    text = "×"
                    textSize = 20f
                    gravity = Gravity.CENTER
                    setTextColor(Color.rgb(148, 163, 184))
                    setPadding(dp(context, 12), 0, 0, 0)
                    contentDescription = "Hide this guide"
                    // Persists the flag for this normalized screen, then removes the panel from
                    // whatever parent currently holds it; later installs for that screen return at
                    // isDismissed.
                    setOnClickListener {
                        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().putBoolean(DISMISSED_PREFIX + screen, true).apply()
                        (this@panel.parent as? ViewGroup)?.removeView(this@panel)
                    }
                })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            addView(TextView(context).apply {
                text = copy.title
                setTextColor(Color.rgb(245, 249, 255))
                textSize = 17.5f
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = true
                setPadding(0, dp(context, 9), 0, dp(context, 4))
            })

            addView(TextView(context).apply {
                text = copy.body
                setTextColor(Color.rgb(210, 225, 245))
                textSize = 14f
                includeFontPadding = true
                setLineSpacing(2f, 1.06f)
            })

            addView(TextView(context).apply {
                text = copy.chip
                setTextColor(Color.rgb(220, 236, 255))
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setPadding(dp(context, 10), dp(context, 5), dp(context, 10), dp(context, 5))
                background = roundedBackground(context, Color.rgb(18, 54, 100), Color.rgb(80, 170, 255), 999)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 10)
            })
        }
    }

    private fun guidanceCopy(screen: String): GuideCopy {
        return when {
            // The first matching branch wins and matching is by substring, so order matters.
            // "ai" counts only at the start of the name ("aisummary"), so "main", "detail" or
            // "email" does not get the step 5 copy.
            screen.contains("home") -> GuideCopy(
                step = "STEP 1 OF 5",
                title = "Start with one safe scan",
                body = "Scan or import audio first. Telnetia only reads metadata at this step, so new users can explore before any credit is charged.",
                chip = "Next: Inbox",
            )
            // Because "home" is tested first, a name such as "homescan" gets the step 1 copy, not
            // this one.
            screen.contains("inbox") || screen.contains("scan") || screen.contains("calls") -> GuideCopy(
                step = "STEP 2 OF 5",
                title = "Pick one audio file to understand the flow",
                body = "Select a row, review duration and estimated credits, then tap Review cost & process. Nothing is processed until the final confirm.",
                chip = "Safe review mode",
            )
            screen.contains("queue") || screen.contains("processing") -> GuideCopy(
                step = "STEP 4 OF 5",
                title = "Track progress without guessing",
                body = "Queue shows waiting, upload, transcription, ready, failed, and retry states. You can leave the screen and come back anytime.",
                chip = "Progress visible",
            )
            screen.contains("search") -> GuideCopy(
                step = "FIND ANYTHING",
                title = "Search by outcome, not just filename",
                body = "Try pricing, objection, next step, customer name, payment, risk, or decision to rediscover important call moments.",
                chip = "Smart search",
            )
            screen.startsWith("ai") || screen.contains("summary") || screen.contains("deal") || screen.contains("follow") -> GuideCopy(
                step = "STEP 5 OF 5",
                title = "Turn transcripts into action",
                body = "Open AI Summary first for decisions and next steps. Then use Deal Summaries, Follow-up, Coach, and Security for deeper work.",
                chip = "Summaries ready",
            )
            screen.contains("profile") || screen.contains("wallet") || screen.contains("paywall") -> GuideCopy(
                step = "ACCOUNT & TRUST",
                title = "Control credits, privacy, and setup",
                body = "Check wallet balance, plan, permissions, help, and privacy settings here. Paid processing should always be clear before use.",
                chip = "You stay in control",
            )
            // Tested after the account branch, so a name such as "walletpermission" gets the
            // account copy.
            screen.contains("permission") -> GuideCopy(
                step = "SETUP",
                title = "Allow only what Telnetia needs",
                body = "Permissions enable scan, optional recording, and ready alerts. Audio is still processed only after you select and confirm.",
                chip = "One-time setup",
            )
            else -> GuideCopy(
                step = "GUIDED MODE",
                title = "Follow the primary action first",
                body = "Use the highlighted action, read the status message, then continue to the next suggested step. Telnetia keeps the path reversible.",
                chip = "Calm guidance",
            )
        }
    }

    /**
     * Returns a ScrollView's first child if it is a ViewGroup, or a LinearLayout itself. A
     * FrameLayout with one child is searched recursively. Any other ViewGroup yields its first
     * LinearLayout child or ScrollView content, or else the group itself. Example: FrameLayout >
     * ScrollView > LinearLayout returns the inner LinearLayout.
     */
    private fun findBestContainer(root: View): ViewGroup? {
        if (root is ScrollView) return root.getChildAt(0) as? ViewGroup
        // If the recursion finds nothing, execution falls through to the generic ViewGroup scan of
        // this FrameLayout.
        if (root is FrameLayout && root.childCount == 1) findBestContainer(root.getChildAt(0))?.let { return it }
        if (root is LinearLayout) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                val child = root.getChildAt(i)
                if (child is ScrollView) (child.getChildAt(0) as? ViewGroup)?.let { return it }
                if (child is LinearLayout) return child
            }
            // No suitable child was found, so the panel goes straight into this group.
            return root
        }
        return null
    }

    private fun addPanelSafely(target: ViewGroup, panel: View) {
        val margin = dp(target.context, 12)
        try {
            when (target) {
                is LinearLayout -> {
                    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        setMargins(margin, margin, margin, margin)
                    }
                    // The index is 0 for an empty layout and 1 otherwise, so the panel sits just
                    // below the first existing child; with 3 children it lands at index 1.
                    target.addView(panel, if (target.childCount > 0) 1.coerceAtMost(target.childCount) else 0, params)
                }
                is FrameLayout -> {
                    val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        // In a FrameLayout the panel overlays the top of the existing content
                        // instead of pushing it down.
                        gravity = Gravity.TOP
                        setMargins(margin, margin, margin, margin)
                    }
                    target.addView(panel, params)
                }
                else -> target.addView(panel, 0)
            }
        } catch (_: Throwable) {
            // Fallback appends at the end with default params; if this also throws, no panel is
            // shown.
            try { target.addView(panel) } catch (_: Throwable) {}
        }
    }

    private fun hasGuidePanel(group: ViewGroup): Boolean {
        for (i in 0 until group.childCount) if (group.getChildAt(i).tag == PANEL_TAG) return true
        return false
    }

    private fun improveTouchAndAccessibility(root: View) {
        try {
            if (root is ViewGroup) {
                // Applied to every group in the tree, so children may draw outside their parents'
                // bounds.
                root.clipChildren = false
                root.clipToPadding = false
                for (i in 0 until root.childCount) improveTouchAndAccessibility(root.getChildAt(i))
            }
            if (root is Button) {
                root.isAllCaps = false
                // Keeps any existing minimum height above 48dp and raises smaller ones to 48dp.
                root.minHeight = Math.max(root.minHeight, dp(root.context, 48))
                // The content description is mirrored from the text in the TextView branch below,
                // which also follows later text changes.
            }
            if (root is TextView) {
                root.includeFontPadding = true
                // EditText is excluded so input fields keep their own scrolling behaviour.
                if (root !is EditText) root.setHorizontallyScrolling(false)
                // Only views with a blank description and non-blank text are affected; once the
                // description is set, later installs skip the view, so each view gets at most one
                // watcher.
                if (root.contentDescription.isNullOrBlank() && !root.text.isNullOrBlank()) {
                    root.contentDescription = root.text.toString()
                    root.addTextChangedListener(object : TextWatcher {
                        private var mirrored: CharSequence? = root.contentDescription
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                        override fun afterTextChanged(s: Editable?) {
                            // Mirrors only while the description still equals the last mirrored
                            // text; once other code sets a different description, mirroring stops
                            // for that view.
                            if (root.contentDescription == mirrored) {
                                mirrored = s?.toString()
                                root.contentDescription = mirrored
                            }
                        }
                    })
                }
            }
        } catch (_: Throwable) {
            // Accessibility hints are helpful, not allowed to cause a runtime crash.
        }
    }

    private fun inferScreen(root: View): String {
        return try {
            // For example, an id named "home_fragment" gives "home_fragment", which
            // normalizeScreen turns into "home".
            if (root.id != View.NO_ID) root.resources.getResourceEntryName(root.id).lowercase(Locale.US) else ""
        } catch (_: Throwable) { "" }
    }

    /**
     * Example: "InboxFragmentV2" becomes "inboxfragmentv2", then "inboxv2", then "inbox". Removals
     * apply anywhere in the name, so "activityfeed" becomes "feed".
     */
    private fun normalizeScreen(value: String): String =
        value.lowercase(Locale.US)
            .replace("fragment", "")
            .replace("activity", "")
            .replace("v725", "")
            .replace("v2", "")
            .replace("_", "")
            .trim()

    /**
     * Returns false when the key has never been written.
     */
    private fun isDismissed(context: Context, screen: String): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(DISMISSED_PREFIX + screen, false)

    private fun roundedBackground(context: Context, fill: Int, stroke: Int, radiusDp: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fill)
            cornerRadius = dp(context, radiusDp).toFloat()
            setStroke(dp(context, 1), stroke)
        }

    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * step fills the label beside the close symbol, title and body fill the two main lines, and
     * chip fills the rounded label under them.
     */
    private data class GuideCopy(
        val step: String,
        val title: String,
        val body: String,
        val chip: String,
    )
}
