/*
 * Builds the profile screen once its view exists. Each section reads current values from UserStore
 * and WalletStore through small binder helpers (bindKv, bindTile, bindPerm, bindPref), which fill
 * a row's text and attach a click action. Many values are set twice, once right away and again in
 * a posted runnable, so store updates that land after binding still show. onResume refreshes both
 * stores and then repaints the plan label through paint, which keeps the credits-row plan and the
 * hero plan chip in agreement. Features with no destination route to comingSoon, and screens found
 * by class name at runtime fall back step by step when a class is missing.
 */
package app.telnetia.ui.v2

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.telnetia.R
import app.telnetia.user.UserBinder
import app.telnetia.user.UserStore
import app.telnetia.util.SilentCatch
import app.telnetia.util.TelnetiaDomain
import app.telnetia.wallet.WalletBinder
import app.telnetia.wallet.WalletStore
import com.google.android.material.button.MaterialButton
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Profile tab — account hero, credits, quick actions, permissions, activity,
 * preferences, support, diagnostics, account actions.
 *
 * Items that don't have a data source yet show "Coming soon" instead of
 * fake values.
 */
class ProfileV2Fragment : BaseV2Fragment() {

    override fun layoutRes(): Int = R.layout.v2_fragment_profile

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ── 1) Profile hero ─────────────────────────────────────────────
        val nameTv = view.findViewById<TextView>(R.id.sx_profile_name)
        val emailTv = view.findViewById<TextView>(R.id.sx_profile_email)
        val planChip = view.findViewById<TextView>(R.id.sx_profile_plan_chip)
        val initialTv = view.findViewById<TextView>(R.id.sx_profile_initial)
        val verifiedChip = view.findViewById<TextView>(R.id.sx_profile_verified_chip)
        UserBinder.bindNameTextView(nameTv)
        UserBinder.bindEmailTextView(emailTv, "Not signed in")
        UserBinder.bindPlanTextView(planChip, "FREE")
        // Runs after bindPlanTextView so that paint can fall back to the chip's text when the
        // store has no plan. paint then overwrites the chip with the short form, for example
        // "Plus".
        refreshPlanCardConsistency(view, planChip)
        UserBinder.bindInitialTextView(initialTv)
        try {
            // The verified check is posted, so it reads the user state after the current message
            // queue drains. When emailVerified is false, the chip is set to GONE and takes up no
            // space in the layout.
            view.post {
                verifiedChip.visibility = if (UserStore.state.value.emailVerified) View.VISIBLE else View.GONE
            }
        } catch (t: Throwable) { SilentCatch.record(t) }

        // ── 2) Account info ─────────────────────────────────────────────
        bindKv(view, R.id.sx_account_name_row, "Name") { UserStore.displayName() }
        bindKv(view, R.id.sx_account_email_row, "Email") { UserStore.state.value.email ?: "Not available" }
        bindKv(view, R.id.sx_account_id_row, "Account ID") {
            // A missing id becomes 0. Both 0 and any negative id show "Not available" instead of a
            // masked value.
            val id = UserStore.state.value.id ?: 0L
            if (id > 0) maskedId(id) else "Not available"
        }
        bindKv(view, R.id.sx_account_provider_row, "Provider") {
            UserStore.state.value.provider ?: "Unknown"
        }
        bindKv(view, R.id.sx_account_version_row, "Version") { safeVersion() }

        // SHA-256 — the row shows a "Verifying…" placeholder until the hash
        // is computed; tapping the row then copies the full hex digest.
        val checksumRow = view.findViewById<View>(R.id.sx_account_checksum_row)
        checksumRow?.findViewById<TextView>(R.id.kv_key)?.text = "APK SHA-256"
        val valueTv = checksumRow?.findViewById<TextView>(R.id.kv_value)
        valueTv?.text = "Verifying…"
        // Hop to a background thread — apkSha256Full opens and reads the APK
        // file end-to-end, which is too long for the UI thread on slow I/O.
        // The row is updated on the UI thread once the hash is computed.
        Thread {
            // Runs off the UI thread. If the fragment has detached by now, requireContext inside
            // apkSha256Full throws, and its runCatching returns "unavailable".
            val full = apkSha256Full()
            // For a 64-char digest, the row shows the first 16 hex chars plus "…". The 11-char
            // "unavailable" string is shorter than 16, so it is shown whole.
            val short = if (full.length >= 16) full.substring(0, 16) + "…" else full
            valueTv?.post {
                valueTv.text = short
                // The listener is attached only after hashing ends. A tap during "Verifying…"
                // therefore does nothing, and the copied text is always the computed result.
                checksumRow?.setOnClickListener {
                    try {
                        val clipboard = requireContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("APK SHA-256", full))
                        Toast.makeText(requireContext(), "SHA-256 copied", Toast.LENGTH_SHORT).show()
                    } catch (t: Throwable) { SilentCatch.record(t) }
                }
            }
        }.start()

        view.findViewById<MaterialButton>(R.id.sx_account_signout).setOnClickListener {
            confirmAndSignOut()
        }

        view.findViewById<MaterialButton?>(R.id.sx_account_check_updates)?.setOnClickListener {
            UpdateChecker.checkAsync(requireActivity(), false)
        }

        // ── 3) Credits / Billing ────────────────────────────────────────
        val creditsTv = view.findViewById<TextView>(R.id.sx_credits_value)
        WalletBinder.bindTextView(creditsTv, "%d")
        val syncTv = view.findViewById<TextView>(R.id.sx_credits_sync)
        // Re-render the sync label off the live state.
        view.post {
            // A sync within the last minute reads "just now"; an older one is shown relative to
            // now.
            val lastSync = WalletStore.state.value.lastSyncMs
            val now = System.currentTimeMillis()
            // A lastSync of 0 means no sync has been recorded. For example, a sync 30 s ago is
            // under MINUTE_IN_MILLIS, while one 5 minutes ago goes through
            // getRelativeTimeSpanString with minute resolution.
            syncTv.text = when {
                lastSync == 0L -> "Last sync: pending…"
                now - lastSync < DateUtils.MINUTE_IN_MILLIS -> "Last sync: just now"
                else -> "Last sync: " + DateUtils.getRelativeTimeSpanString(lastSync, now, DateUtils.MINUTE_IN_MILLIS)
            }
        }
        view.findViewById<MaterialButton>(R.id.sx_buy_credits).setOnClickListener { openBuyCredits() }
        view.findViewById<MaterialButton>(R.id.sx_restore_purchases).setOnClickListener {
            comingSoon("Restore purchases")
        }
        view.findViewById<MaterialButton>(R.id.sx_billing_history).setOnClickListener {
            comingSoon("Billing history")
        }

        // ── 4) Quick actions grid ───────────────────────────────────────
        bindTile(view, R.id.sx_qa_buy, "✦", "Buy credits", "Top up your balance") { openBuyCredits() }
        bindTile(view, R.id.sx_qa_history, "≡", "History", "Past transcriptions") { comingSoon("Transcription history") }
        bindTile(view, R.id.sx_qa_export, "↑", "Export", "Download results") { comingSoon("Export center") }
        bindTile(view, R.id.sx_qa_security, "🔒", "Security", "Sessions & devices") { comingSoon("Security settings") }
        bindTile(view, R.id.sx_qa_notif, "🔔", "Notifications", "Push & email") { openAppNotifSettings() }
        bindTile(view, R.id.sx_qa_storage, "📁", "Storage", "Watched folders") { comingSoon("Storage settings") }

        // ── 5) Permissions ──────────────────────────────────────────────
        bindPerm(view, R.id.sx_perm_mic, "Microphone", android.Manifest.permission.RECORD_AUDIO)
        bindPerm(view, R.id.sx_perm_notif, "Notifications",
            android.Manifest.permission.POST_NOTIFICATIONS,
        )
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission. The label that bindPerm
        // just wrote is therefore replaced by whether notifications are enabled for the app.
        if (Build.VERSION.SDK_INT < 33) {
            view.findViewById<View>(R.id.sx_perm_notif)?.findViewById<TextView>(R.id.perm_status)?.text =
                if (NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) "GRANTED" else "DENIED"
        }
        // On API 33 and later, audio file access is checked through READ_MEDIA_AUDIO. Older
        // releases check READ_EXTERNAL_STORAGE.
        bindPerm(view, R.id.sx_perm_storage, "Storage",
            if (Build.VERSION.SDK_INT >= 33) android.Manifest.permission.READ_MEDIA_AUDIO
            else android.Manifest.permission.READ_EXTERNAL_STORAGE,
        )
        view.findViewById<MaterialButton>(R.id.sx_manage_permissions).setOnClickListener {
            openAppSettings()
        }

        // ── 6) Preferences ──────────────────────────────────────────────
        bindPref(view, R.id.sx_pref_theme, "Theme", "Coming soon")
        // A trailing lambda with no hint resolves to the second overload, which passes a null hint
        // so that only the label shows.
        bindPref(view, R.id.sx_pref_notif, "Notifications") { openAppNotifSettings() }
        bindPref(view, R.id.sx_pref_export, "Default export format", "Coming soon")
        bindPref(view, R.id.sx_pref_lang, "Transcript language", "Coming soon")
        bindPref(view, R.id.sx_pref_autodelete, "Auto-delete processed audio", "Coming soon")

        // ── 7) Activity (no real source yet) ────────────────────────────
        view.findViewById<TextView>(R.id.sx_act_total).text = "—"
        view.findViewById<TextView>(R.id.sx_act_minutes).text = "—"
        view.findViewById<TextView>(R.id.sx_act_pending).text = "—"

        // ── 8) Support ──────────────────────────────────────────────────
        bindPref(view, R.id.sx_sup_help, "Help center") { openUrl("${TelnetiaDomain.API_BASE_URL}/help") }
        // Each mail row opens a compose screen addressed to its own mailbox, with the shared
        // subject set in openMail.
        bindPref(view, R.id.sx_sup_contact, "Contact support") { openMail("support@vendor.example") }
        bindPref(view, R.id.sx_sup_feedback, "Send feedback") { openMail("feedback@vendor.example") }
        bindPref(view, R.id.sx_sup_bug, "Report a bug") { openMail("bugs@vendor.example") }
        bindPref(view, R.id.sx_sup_privacy, "Privacy policy") { openUrl("${TelnetiaDomain.API_BASE_URL}/privacy") }
        bindPref(view, R.id.sx_sup_terms, "Terms of service") { openUrl("${TelnetiaDomain.API_BASE_URL}/terms") }
        bindPref(view, R.id.sx_sup_diag, "Export diagnostics") { comingSoon("Diagnostics export") }
        view.findViewById<TextView>(R.id.sx_sup_version).text = "Telnetia ${safeVersion()}"

        // ── 9) Danger zone ──────────────────────────────────────────────
        view.findViewById<MaterialButton>(R.id.sx_clear_cache).setOnClickListener { confirmAndClearCache() }
        view.findViewById<MaterialButton>(R.id.sx_delete_account).setOnClickListener { confirmDeleteAccount() }

        // ── Edit profile button ─────────────────────────────────────────
        view.findViewById<ImageButton>(R.id.sx_profile_edit)
            .setOnClickListener { comingSoon("Edit profile") }
    }

    override fun onResume() {
        super.onResume()
        // Each refresh is wrapped on its own, so a failure in the user store does not skip the
        // wallet refresh.
        runCatching { UserStore.refresh(requireContext()) }
        runCatching { WalletStore.refresh(requireContext()) }
        // Repaint the plan card so it follows the refreshed state without
        // requiring a tab switch.
        view?.let { v ->
            v.post { refreshPlanCardConsistency(v, v.findViewById(R.id.sx_profile_plan_chip)) }
            // Second pass after the refresh has had a moment to land.
            v.postDelayed({
                refreshPlanCardConsistency(v, v.findViewById(R.id.sx_profile_plan_chip))
            }, 650)
        }
    }

    /** Force the credits-row plan to mirror the resolved plan chip value. */
    private fun refreshPlanCardConsistency(root: View, planChip: TextView?) {
        // A layout without the credits plan row returns here, which also leaves the hero chip
        // unrepainted.
        val planTv = runCatching { root.findViewById<TextView>(R.id.sx_credits_plan) }
            .getOrNull() ?: return
        // Paints three times: now, after the queued message, and 700 ms later, so a plan that
        // reaches the store late still replaces earlier text. With onResume's two calls, one
        // resume can paint up to six times. For an unchanged plan each pass yields the same text,
        // because "Plus" normalizes back to "PLUS PLAN".
        paint(planChip, planTv)
        root.post { paint(planChip, planTv) }
        root.postDelayed({ paint(planChip, planTv) }, 700)
    }

    /** Normalise raw plan label → "FREE PLAN" / "PLUS PLAN" / etc. */
    private fun normalizePlan(raw: String?): String {
        // Checks run in order, so a label that holds more than one keyword takes the first match.
        // For example, "pro plus" gives "PRO PLAN", and "PROFESSIONAL" also contains PRO. A null,
        // blank or unmatched label becomes "FREE PLAN".
        val s = raw?.trim()?.uppercase().orEmpty()
        return when {
            s.contains("ULTRA") -> "ULTRA PLAN"
            s.contains("PRO") -> "PRO PLAN"
            s.contains("PREMIUM") -> "PREMIUM PLAN"
            s.contains("PLUS") -> "PLUS PLAN"
            else -> "FREE PLAN"
        }
    }

    private fun paint(planChip: TextView?, creditsPlan: TextView) {
        // The store's plan wins unless it is null or blank. Next comes the chip's current text,
        // and finally "FREE".
        val planRaw = UserStore.state.value.plan?.takeIf { it.isNotBlank() }
            ?: planChip?.text?.toString()?.takeIf { it.isNotBlank() }
            ?: "FREE"
        val normalized = normalizePlan(planRaw)
        creditsPlan.text = normalized
        // Mirror to the plan chip — short form ("Plus", "Free").
        if (planChip != null) {
            // For example, "PREMIUM PLAN" becomes "PREMIUM", then "premium", then "Premium".
            val short = normalized.removeSuffix(" PLAN")
                .lowercase()
                .replaceFirstChar { it.uppercase() }
            planChip.text = short
        }
    }

    // ─── Helpers ───────────────────────────────────────────────────────

    private fun bindKv(root: View, rowId: Int, key: String, value: () -> String) {
        // A missing row or value view returns quietly. The key label is optional and is skipped
        // when absent.
        val row = root.findViewById<View>(rowId) ?: return
        row.findViewById<TextView>(R.id.kv_key)?.text = key
        val valueTv = row.findViewById<TextView>(R.id.kv_value) ?: return
        // The lambda is evaluated here and again in the posted runnable, reading live store state
        // each time rather than a captured value. It should therefore have no side effects.
        valueTv.text = value()
        valueTv.post { valueTv.text = value() }  // re-eval post-bind so stores can update first
    }

    /**
     * onClick defaults to a no-op, so a tile bound without an action still takes the click but
     * does nothing.
     */
    private fun bindTile(root: View, tileId: Int, icon: String, title: String, sub: String, onClick: () -> Unit = {}) {
        val tile = root.findViewById<View>(tileId) ?: return
        tile.findViewById<TextView>(R.id.tile_icon)?.text = icon
        tile.findViewById<TextView>(R.id.tile_title)?.text = title
        tile.findViewById<TextView>(R.id.tile_sub)?.text = sub
        tile.setOnClickListener { onClick() }
    }

    /**
     * The status reflects the permission at the moment the view is created. onResume does not call
     * bindPerm.
     */
    private fun bindPerm(root: View, rowId: Int, label: String, permission: String) {
        val row = root.findViewById<View>(rowId) ?: return
        row.findViewById<TextView>(R.id.perm_label)?.text = label
        val status = row.findViewById<TextView>(R.id.perm_status) ?: return
        // Any failure in the check, such as a detached fragment, counts as DENIED.
        val granted = runCatching {
            ContextCompat.checkSelfPermission(requireContext(), permission) ==
                PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        status.text = if (granted) "GRANTED" else "DENIED"
        // Tapping any permission row opens the app's system details page, where the permission can
        // be changed.
        row.setOnClickListener { openAppSettings() }
    }

    /**
     * A hint is joined to the label with a middle dot and two spaces on each side. The elvis fires
     * only when onClick is null, since invoke returns Unit, and it then shows comingSoon with the
     * label.
     */
    private fun bindPref(root: View, prefId: Int, label: String, hint: String? = null, onClick: (() -> Unit)? = null) {
        val tv = root.findViewById<TextView>(prefId) ?: return
        tv.text = if (hint != null) "$label  ·  $hint" else label
        tv.setOnClickListener { onClick?.invoke() ?: comingSoon(label) }
    }
    /**
     * Delegates with a null hint. Because onClick here is always non-null, even when it is the
     * default no-op, a tap never falls through to comingSoon.
     */
    private fun bindPref(root: View, prefId: Int, label: String, onClick: () -> Unit = {}) =
        bindPref(root, prefId, label, null, onClick)

    /**
     * For example, 123456789 gives "•••6789". Ids of four digits or fewer show only the dots, so
     * no digits are exposed.
     */
    private fun maskedId(id: Long): String {
        val s = id.toString()
        return if (s.length > 4) "•••" + s.takeLast(4) else "•••"
    }

    private fun openBuyCredits() {
        // Prefer the purchase bottom sheet; otherwise try the known purchase
        // activities by class name, and fall back to the coming-soon dialog.
        try {
            // The sheet is built through its no-arg constructor. If the class is missing, lacks
            // that constructor, or is not a DialogFragment, control moves on to the activity list.
            val cls = Class.forName("app.telnetia.ui.BuyCreditsPlayBottomSheet")
            val inst = cls.getConstructor().newInstance()
            if (inst is DialogFragment) {
                inst.show(childFragmentManager, "buy_credits")
                return
            }
        } catch (t: Throwable) { SilentCatch.record(t) }
        val activityCandidates = listOf(
            "app.telnetia.ui.PaywallActivity",
            "app.telnetia.ui.WalletActivity",
            "app.telnetia.ui.web.CreditsWebActivity",
        )
        // The first candidate that both loads and starts wins. A class that loads but has no
        // manifest entry makes startActivity throw, and the next name is tried.
        for (cn in activityCandidates) {
            try {
                startActivity(Intent(requireContext(), Class.forName(cn)))
                return
            } catch (t: Throwable) { SilentCatch.record(t) }
        }
        comingSoon("Buy credits")
    }

    private fun confirmAndSignOut() {
        AlertDialog.Builder(requireContext())
            .setTitle("Sign out")
            .setMessage("You'll need to sign in again to use Telnetia.")
            .setPositiveButton("Sign out") { _, _ -> performSignOut() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun performSignOut() {
        // 1) Clear stores first so the UI matches the unauthenticated state.
        runCatching { WalletStore.reset() }
        runCatching { UserStore.reset() }

        // 2) Tell the SessionManager (if it exists; reflection keeps this
        //    decoupled from any specific signature).
        val sessionClassCandidates = listOf(
            "app.telnetia.auth.SessionManager",
            "app.telnetia.SessionManager",
        )
        var sessionCleared = false
        for (cn in sessionClassCandidates) {
            val cls = runCatching { Class.forName(cn) }.getOrNull() ?: continue
            // Kotlin object INSTANCE if present; otherwise static methods get a null receiver.
            val inst: Any? = runCatching {
                cls.getField("INSTANCE").get(null)
            }.getOrNull()
            // Names are tried in this order. For each name, a method whose single parameter is
            // Context or a subclass of it is chosen over a no-arg method.
            for (methodName in listOf("signOut", "logout", "clear", "clearSession", "reset", "logOut")) {
                val m = runCatching {
                    cls.methods.firstOrNull { it.name == methodName && it.parameterTypes.size == 1 && Context::class.java.isAssignableFrom(it.parameterTypes[0]) }
                        ?: cls.methods.firstOrNull { it.name == methodName && it.parameterTypes.isEmpty() }
                }.onFailure { SilentCatch.record(it) }.getOrNull() ?: continue
                // Only an invoke that completes sets sessionCleared. An exception, including a
                // null receiver on an instance method, is recorded, and the next name is tried.
                runCatching {
                    if (m.parameterTypes.size == 1) m.invoke(inst, requireContext())
                    else m.invoke(inst)
                    sessionCleared = true
                    return@runCatching
                }.onFailure { SilentCatch.record(it) }
                if (sessionCleared) break
            }
            // Leaving the outer loop as well means at most one session method runs across all
            // candidate classes.
            if (sessionCleared) break
        }

        // 3) Navigate to the login screen by class-name lookup so we
        //    don't hard-depend on a specific class.
        val loginCandidates = listOf(
            "app.telnetia.ui.LoginActivity",
            "app.telnetia.ui.AuthActivity",
            "app.telnetia.ui.SignInActivity",
        )
        for (cn in loginCandidates) {
            runCatching {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(cn) as Class<out android.app.Activity>
                // NEW_TASK with CLEAR_TASK starts the login screen in a fresh task and drops the
                // activities behind it. finish() then ends the current activity.
                val i = Intent(requireContext(), cls)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    )
                startActivity(i)
                requireActivity().finish()
                // runCatching is inline, so this return leaves performSignOut itself. The toast
                // below therefore appears only when every login candidate failed.
                return
            }.onFailure { SilentCatch.record(it) }
        }
        // Last resort — just confirm the sign-out.
        Toast.makeText(requireContext(), "Signed out.", Toast.LENGTH_SHORT).show()
    }

    private fun confirmAndClearCache() {
        AlertDialog.Builder(requireContext())
            .setTitle("Clear local cache")
            .setMessage("This removes cached audio thumbnails and temporary files. Your transcripts and account stay safe.")
            .setPositiveButton("Clear") { _, _ ->
                runCatching {
                    // Both cache directories are deleted along with their contents. The toast is
                    // shown whether or not deletion succeeded, and a failure is swallowed by
                    // runCatching.
                    requireContext().cacheDir?.deleteRecursively()
                    requireContext().externalCacheDir?.deleteRecursively()
                }
                Toast.makeText(requireContext(), "Cache cleared.", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Nothing is sent from the app itself. Confirming only opens a mail compose screen through
     * openMail.
     */
    private fun confirmDeleteAccount() {
        AlertDialog.Builder(requireContext())
            .setTitle("Delete account")
            .setMessage("This sends a deletion request to support. Your data will be removed within 30 days.")
            .setPositiveButton("Send request") { _, _ -> openMail("delete@vendor.example") }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Falls back to comingSoon when no activity handles the app details intent.
     */
    private fun openAppSettings() {
        runCatching {
            startActivity(Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${requireContext().packageName}"),
            ))
        }.onFailure { comingSoon("App settings") }
    }

    /**
     * The package is passed through EXTRA_APP_PACKAGE. On failure this falls back to the app
     * details page, which in turn falls back to comingSoon.
     */
    private fun openAppNotifSettings() {
        runCatching {
            startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName))
        }.onFailure { openAppSettings() }
    }

    /**
     * Failures are only recorded, and the user gets no feedback when no browser is available.
     */
    private fun openUrl(url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { SilentCatch.record(it) }
    }

    private fun openMail(addr: String) {
        runCatching {
            // ACTION_SENDTO with a mailto: URI limits the handlers to mail apps. Every caller gets
            // the same subject line.
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$addr"))
                .putExtra(Intent.EXTRA_SUBJECT, "Telnetia support"))
        }.onFailure { SilentCatch.record(it) }
    }

    private fun safeVersion(): String = runCatching {
        // For example, versionName "1.2" and versionCode 12 give "v1.2 (12)". Any lookup failure,
        // including a detached fragment, gives "v—".
        val pi = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
        "v${pi.versionName} (${pi.versionCode})"
    }.getOrDefault("v—")

    /**
     * Full hex SHA-256 of the installed APK, or "unavailable" if it can't be
     * read. The row shows a 16-char preview; tap-to-copy puts the full
     * 64-char digest on the clipboard.
     */
    private fun apkSha256Full(): String = runCatching {
        // sourceDir is the path of the base APK file, which the app can read.
        val sourceDir = requireContext().applicationInfo.sourceDir
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(sourceDir).use { input ->
            val buf = ByteArray(8192); var n: Int
            // Reads in 8192-byte chunks and feeds only the n bytes actually read into the digest,
            // until read reports end of file.
            while (input.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // Each of the 32 digest bytes becomes two lowercase hex chars, 64 in all. Formatting a
        // Byte with %02x keeps negative values to two digits, so -1 becomes "ff".
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrDefault("unavailable")

    /**
     * Public unlike the other helpers, it shows a single-button dialog that names the feature in
     * both the title and the message.
     */
    fun comingSoon(feature: String) {
        AlertDialog.Builder(requireContext())
            .setTitle(feature)
            .setMessage("$feature is coming in a future update. We'll let you know when it's ready.")
            .setPositiveButton("OK", null)
            .show()
    }
}
