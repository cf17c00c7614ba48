/*
 * Drives the growth screens in two ways: through Device, launched from the launcher and tapped by
 * label or id, or by building single activities with Robolectric and clicking views found by their
 * exact text. Each test then checks the activity or intent that comes next and the analytics
 * events that reach TestBackend's server. serverHolds is the shared wait: on every try it flushes
 * the three trackers and searches the server's events, for up to eight seconds. Some tests first
 * reset process-wide state, such as the audio list, the wallet stream and the funnel tracker's
 * installed flag, because it would otherwise carry from one test to the next.
 */
package app.telnetia.growth

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.telnetia.analytics.BehaviorRevenueTracker
import app.telnetia.audio.AudioAccessManager
import app.telnetia.funnel.V32FunnelTracker
import app.telnetia.payment.WebPaymentActivity
import app.telnetia.revenue.RevenueFeatureCenterActivity
import app.telnetia.revenue.RevenueFeatureTracker
import app.telnetia.testing.Device
import app.telnetia.testing.TestBackend
import app.telnetia.testing.resetWallet
import app.telnetia.ui.OnboardingActivity
import app.telnetia.ui.v2.MainV2Activity
import app.telnetia.ui.v2.PaywallV2Activity
import app.telnetia.ui.v2.V2AudioRepository
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The growth screens (the onboarding cards among them) and the analytics that they send
 * to the replacement server, reached from where the code sends to them.
 */
@RunWith(RobolectricTestRunner::class)
class GrowthJobsTest {

    /**
     * The application is read on each use, so it is always the current test's.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Walks depth first with each parent before its children, so the list follows the view tree
     * and byText takes the first match in that order.
     */
    private fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
    /**
     * first throws when no TextView shows exactly this text, which fails the test at that step.
     */
    private fun byText(root: View, text: String): TextView =
        views(root).filterIsInstance<TextView>().first { it.text.toString() == text }
    /**
     * Collects every TextView's text under the window's root view, in tree order.
     */
    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * True once the server holds an event of [name] whose body contains [part]. The trackers are flushed on
     * each try: an event queued while a flush was sending waits for the next one.
     */
    private fun serverHolds(name: String, part: String = ""): Boolean {
        // The deadline uses the test's wall clock; with 50 ms between tries this gives about 160
        // tries.
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end) {
            // Every try flushes all three trackers, so an event queued while an earlier flush was
            // sending goes out on a later try.
            RevenueFeatureTracker.flushAsync()
            BehaviorRevenueTracker.flushAsync()
            V32FunnelTracker.flushAsync()
            // part is matched as a substring of the event's JSON body, and the default empty part
            // accepts any event with that name.
            if (TestBackend.server.events().any { it.name() == name && it.json().contains(part) }) return true
            Thread.sleep(50)
        }
        return false
    }

    /** The system's folder picker answers with a recordings folder: the scan can read it from now on. */
    private fun assertKeepsThePickedFolder(screen: Activity) {
        // Reads the picker start that the screen recorded, and checks that it asked for a document
        // tree.
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ARecordings")
        // The answer grants read and persistable access, as the system picker does, and afterwards
        // the folder must be listed among the persisted folders.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(folder)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
        assertTrue(AudioAccessManager.persistedSafFolders(app).contains(folder))
    }

    /** A finger's tap on [view], scrolled into sight: down and up at its centre, sent through the window as the system sends them. */
    private fun touch(screen: Activity, view: View) {
        // The looper is idled before, between and after the steps, so that layout has sized the
        // view, the scroll has settled, and the click handlers have run.
        shadowOf(Looper.getMainLooper()).idle()
        // Asks the view's parents to scroll the whole view into sight, so its on-screen centre
        // lies inside the window.
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        shadowOf(Looper.getMainLooper()).idle()
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        val now = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            screen.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fromTheOnboardingCardANewUserReadsASampleSummaryCopiesAndSharesItsFollowUpAndGoesOnToPaymentTrust() {
        val d = Device.launch()
        assertTrue(d.activity is OnboardingActivity)
        // Moves device time on by 400 ms so the delayed cards exist before the tap.
        d.waitFor(400) // the onboarding cards are attached a moment after the screen
        d.tap("Try sample AI summary")
        assertTrue(d.activity is DemoCallsActivity)
        d.tap("Generate demo summary")
        assertTrue(d.texts.any { it.startsWith("AI Summary") && it.contains("pricing") })
        d.tap("Copy message")
        // The copied follow-up is read from the first item on the system clipboard.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("Hi, thanks for the call."))
        assertTrue(d.toasts.contains("Follow-up copied"))
        d.tap("Open WhatsApp")
        // The WhatsApp share leaves the app through a chooser, which Device reports on its screen.
        assertTrue(d.screen().contains("left the app: Intent { act=android.intent.action.CHOOSER"))
        d.tap("Unlock with credits / Pro")
        assertTrue(d.activity is TelnetiaV38PaymentTrustActivity)
        assertTrue(d.texts.contains("Continue secure payment"))
        // Each event is checked for a context string in its body: the onboarding source, the demo
        // summary, and the sales demo.
        assertTrue(serverHolds("sample_summary_opened", "onboarding"))
        assertTrue(serverHolds("followup_copy_clicked", "demo_summary"))
        assertTrue(serverHolds("demo_followup_whatsapp_share_clicked", "sales"))
    }

    @Test
    fun aStuckUsersCardOpensTheFolderGuideAndItsFolderPicker() {
        // A recorded empty-inbox sighting makes the journey treat the user as stuck, so the card
        // built next offers "Find folder".
        TelnetiaV38JourneyState.record(app, "inbox_empty_seen", emptyMap())
        val host = Robolectric.buildActivity(DemoCallsActivity::class.java).setup().get()
        // The "j60" passed here is the string that folder_guide_opened is expected to carry at the
        // end.
        TelnetiaV38AdaptiveJourney.installAlways(host, "j60")
        // The card appears after a delay, so 300 ms of main-looper time is run before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        byText(host.window.decorView, "Find folder").performClick()
        val guideIntent = shadowOf(host).nextStartedActivity
        assertEquals(AutoFolderGuideActivity::class.java.name, guideIntent.component!!.className)
        val guide = Robolectric.buildActivity(AutoFolderGuideActivity::class.java, guideIntent).setup().get()
        byText(guide.window.decorView, "Choose folder").performClick()
        assertKeepsThePickedFolder(guide)
        assertTrue(serverHolds("folder_guide_opened", "j60"))
    }

    @Test
    fun fromTheLauncherTheEmptyCallsTabOffersItsRescue() {
        // The shared audio list is emptied so the calls tab opens with no recordings.
        V2AudioRepository.audioItems.clear()
        val d = Device.launch()
        d.tap("btn_continue")
        d.tap("agreeBtn")
        d.tap("signup_link")
        d.type("name_input", "Ana Lima")
        // A random suffix keeps the sign-up email new on the backend on every run.
        d.type("email_input", "rescue-${UUID.randomUUID().toString().take(8)}@example.org")
        d.type("password_input", "secret123")
        d.tap("age_checkbox")
        d.tap("signup_button")
        // Waits up to 100 steps of 100 ms of device time until sign-up reaches the main screen,
        // and stops waiting once it has.
        repeat(100) { if (d.activity !is MainV2Activity) d.waitFor(100) }
        d.tap("v2_tab_calls")
        assertTrue(d.screen(), d.texts.contains("No recordings yet — do not stop here"))
        // The adaptive card reads the empty inbox from the journey state (as the stuck user's "Find folder" card does).
        assertTrue(TelnetiaV38JourneyState.snapshot(app).inboxEmpty > 0)
        d.tap("Find recording folder")
        assertTrue(d.screen(), d.activity is AutoFolderGuideActivity)
        // The main screen opened the wallet stream, a process singleton: the next test starts without it.
        resetWallet()

        // The rescue screen is built on its own here, and its button must start the folder guide
        // with the source "empty_inbox_rescue".
        val rescue = Robolectric.buildActivity(EmptyInboxRescueActivity::class.java).setup().get()
        byText(rescue.window.decorView, "Open folder guide").performClick()
        val guide = shadowOf(rescue).nextStartedActivity
        assertEquals(AutoFolderGuideActivity::class.java.name, guide.component!!.className)
        assertEquals("empty_inbox_rescue", guide.getStringExtra("source"))
        assertTrue(serverHolds("empty_inbox_rescue_inline_seen", "calls_tab_empty"))
    }

    @Test
    fun eachRevenueHubLinkOpensTheFeatureCenter() {
        fun open(link: String): RevenueFeatureCenterActivity {
            // setPackage keeps resolution inside this app, so each link is checked against the
            // app's own intent filters before its activity is built.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
            // The link is the assertion message, so a failing link names itself.
            assertEquals(link, RevenueFeatureCenterActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
            return Robolectric.buildActivity(RevenueFeatureCenterActivity::class.java, intent).setup().get()
        }
        assertTrue(texts(open("telnetia://demo?id=demo_payment_due")).any { it.startsWith("Payment Demo") })
        // The share and invite links start a chooser at once, and the intent inside the invite
        // chooser carries text with the invite path.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(open("telnetia://share")).nextStartedActivity.action)
        val invite = shadowOf(open("telnetia://invite")).nextStartedActivity
        assertTrue(invite.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/invite?src=app_share"))
        // The earn, ask and revenue links all show the same feature-centre title.
        listOf("earn", "ask", "revenue").forEach { assertTrue(texts(open("telnetia://$it")).contains("Telnetia AI Revenue Features")) }
        val center = open("telnetia://revenue")
        byText(center.window.decorView, "Open Folder Picker").performClick()
        assertKeepsThePickedFolder(center)
        assertTrue(serverHolds("demo_call_opened", "demo_payment_due"))
        assertTrue(serverHolds("revenue_deeplink_opened"))
    }

    @Test
    fun planHelpBeforePayingOpensWhatsAppWithThePlan() {
        // The funnel tracker installs itself once a process, on the first test's application: installed anew here, as at a start.
        V32FunnelTracker::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
        V32FunnelTracker.install(app)
        val trust = Robolectric.buildActivity(TelnetiaV38PaymentTrustActivity::class.java,
            TelnetiaV38PaymentTrustActivity.intent(app, "credits_2000", "j63")).setup().get()
        // A real touch sent through the window is used instead of performClick, so the funnel
        // tracker sees a touch event as well as the click.
        touch(trust, byText(trust.window.decorView, "Smart AI help"))
        val chat = shadowOf(trust).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals("wa.me", chat.data!!.host)
        val text = chat.data!!.getQueryParameter("text")!!
        // The WhatsApp text has to name the plan picked for credits_2000 and the help source.
        assertTrue(text, text.contains("Plan: Pro Pack") && text.contains("(source: payment_trust_help)"))
        // The funnel counts the tap on the button as a plain touch: it names no funnel step, whatever the screen is called.
        assertTrue(serverHolds("funnel_touch", "TelnetiaV38PaymentTrustActivity"))
    }

    @Test
    fun thePaywallFunnelReachesTheServer() {
        val paywall = Robolectric.buildActivity(PaywallV2Activity::class.java,
            Intent(app, PaywallV2Activity::class.java).putExtra("source", "j75_funnel")).setup().get()
        // The buy button starts WebPaymentActivity, and building that activity from the intent is
        // what leads to the razorpay_opened event.
        byText(paywall.window.decorView, "Buy 725 credits").performClick()
        val checkout = shadowOf(paywall).nextStartedActivity
        assertEquals(WebPaymentActivity::class.java.name, checkout.component!!.className)
        Robolectric.buildActivity(WebPaymentActivity::class.java, checkout).setup()
        // paywall_seen carries the source extra, and plan_selected and razorpay_opened carry the
        // plan credits_2000 that the button chose.
        assertTrue(serverHolds("paywall_seen", "j75_funnel"))
        assertTrue(serverHolds("plan_selected", "credits_2000"))
        assertTrue(serverHolds("razorpay_opened", "credits_2000"))
    }
}
