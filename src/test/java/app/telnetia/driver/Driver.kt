package app.telnetia.driver

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.test.runner.lifecycle.ApplicationLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.ApplicationStage
import app.telnetia.testing.Device
import app.telnetia.testing.MediaStoreStandIn
import app.telnetia.testing.startHostProviders
import app.telnetia.testing.startHostWorkManager
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream

/**
 * Runs the app from its launcher inside Robolectric and lets a person drive it with typed commands, read
 * from the file named by the system property `driver.script` (`-` for standard input). Without that
 * property the test is skipped, so the normal test run passes over it.
 *
 * Commands, one a line (`#` starts a comment):
 * `tap TEXT|ID`, `type ID TEXT` (a target may be quoted, `type "Seller cost (₹)" 450`, and `TEXT#N` is its
 * Nth match in screen order), `back`, `show`, `account EMAIL NAME`, `grant`, `deny`, `wait MS`,
 * `launch` (the app opened again), `pick FILE` (a person picks a file in the picker the app opened), `mic FILE`
 * (what the microphone hears while the app records: the host puts FILE where the app's recorder writes),
 * `web URL`, `bridge NAME METHOD ARG...` (what the shown web page would do), `link URL` (a link tapped outside
 * the app: a VIEW intent handed to the system), `put HOSTFILE [PATH]` (copies a file
 * of this machine onto the device's storage, by default into `Recordings/`, where the media index
 * [MediaStoreStandIn] lists it), `quit`. After each command it prints the screen (see [Device.screen]).
 * The host's events: `push KEY=VALUE ...` (a push data message, values may hold spaces), `broadcast ACTION`
 * (e.g. `broadcast BOOT_COMPLETED`, short for android.intent.action.BOOT_COMPLETED), `clock +DURATION`
 * (`+90s`, `+2h`, `+1d`; plain numbers are ms), `work` (runs the due alarms, jobs and WorkManager work) and
 * `notification TITLE` (taps a posted notification). `locale TAG` (e.g. `locale en-US`) changes the phone's language
 * and region as the system settings would; the phone starts as an Indian one (`en-rIN`, robolectric.properties).
 *
 * From a file: `mvn -B -q -o test -Dtest=Driver -Ddriver.script=FILE`. From standard input the test has to
 * run in Maven's own JVM, and the build's exec step must not pump Maven's standard input into aapt's tool:
 * `mvn -B -q -o test -Dtest=Driver -Ddriver.script=- -DforkCount=0 -Drobolectric.usePreinstrumentedJars=false
 * -Dexec.outputFile=target/android-resources.log`.
 *
 * As on a device, WorkManager is there before the Application's onCreate (the Application is created lazily,
 * after the host's start-up part is registered), and the app's wall clock is the device's: its classes are
 * instrumented, so that their `System.currentTimeMillis()` reads SystemClock, set to the real time at the start
 * and moved by `wait` and `clock` only.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(instrumentedPackages = ["app.telnetia."])
class Driver {
    @Test
    fun run() {
        val script = System.getProperty("driver.script")
        assumeTrue("no -Ddriver.script", !script.isNullOrBlank())
        val stdin = script == "-"
        // A forked test JVM's standard input is surefire's own channel; Maven's is reached with -DforkCount=0.
        check(!stdin || System.getProperty("surefire.real.class.path") == null) {
            "-Ddriver.script=- needs -DforkCount=0 -Drobolectric.usePreinstrumentedJars=false -Dexec.outputFile=target/android-resources.log"
        }
        // FileDescriptor.in: surefire replaces System.in in Maven's JVM
        val input = if (stdin) FileInputStream(FileDescriptor.`in`).bufferedReader() else File(script).bufferedReader()
        // the app's wall clock is SystemClock's (see above), which Robolectric starts near 1970
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        ApplicationLifecycleMonitorRegistry.getInstance().addLifecycleCallback { app, stage ->
            if (stage == ApplicationStage.PRE_ON_CREATE) { startHostWorkManager(app); startHostProviders(app) }
        }
        MediaStoreStandIn.install() // the first to ask for the Application
        val device = Device.launch()
        print(device.screen())
        while (true) {
            if (stdin) { print("> "); System.out.flush() }
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            if (!stdin) println("> $line")
            val (cmd, rest) = line.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            if (cmd == "quit") break
            try {
                when (cmd) {
                    "tap" -> target(rest, whole = true).let { (t, n, _) -> device.tap(t, n) }
                    "type" -> target(rest, whole = false).let { (t, n, text) -> device.type(t, text, n) }
                    "back" -> device.back()
                    "show" -> device.settle()
                    "account" -> rest.split(Regex("\\s+"), limit = 2).let { device.account(it[0], it.getOrElse(1) { "" }) }
                    "grant", "deny" -> device.answerPermissions(cmd == "grant")
                    "wait" -> device.waitFor(rest.toLongOrNull() ?: throw Device.Refused("wait MS"))
                    "launch" -> device.launchApp()
                    "pick" -> device.pick(File(rest))
                    "mic" -> device.mic(File(rest))
                    "web" -> device.webNavigate(rest)
                    "link" -> device.open(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
                    "bridge" -> rest.split(Regex("\\s+")).let { device.webBridge(it[0], it.getOrElse(1) { "" }, it.drop(2)) }
                    "put" -> put(rest)
                    "push" -> device.push(Regex("(\\S+?)=(.*?)(?=\\s+\\S+?=|$)").findAll(rest).associate { it.groupValues[1] to it.groupValues[2] })
                    "broadcast" -> device.broadcast(if ('.' in rest) rest else "android.intent.action.$rest")
                    "clock" -> device.clock(duration(rest) ?: throw Device.Refused("clock +DURATION (ms, s, m, h, d)"))
                    "work" -> device.work()
                    "notification" -> device.openNotification(rest)
                    "locale" -> device.locale(rest)
                    else -> { println("? tap, type, back, show, account, grant, deny, wait, launch, pick, mic, web, link, bridge, put, push, broadcast, clock, work, notification, locale, quit"); continue }
                }
            } catch (e: Device.Refused) {
                println("? ${e.message}")
            } catch (t: Throwable) {
                println("! the app threw: $t")
                t.stackTrace.take(8).forEach { println("!     at $it") }
            }
            print(device.screen())
        }
        System.out.flush()
    }

    /** `put HOSTFILE [PATH]`: a person copies a recording from this machine onto the phone. */
    private fun put(args: String) {
        val parts = args.split(Regex("\\s+"), limit = 2).filter { it.isNotEmpty() }
        val host = File(parts.firstOrNull() ?: throw Device.Refused("put HOSTFILE [PATH]"))
        if (!host.isFile) throw Device.Refused("no such file here: $host")
        val copied = MediaStoreStandIn.put(parts.getOrNull(1) ?: "Recordings/${host.name}", host.readBytes())
        println("put: ${copied.absolutePath} (${copied.length()} bytes)")
    }

    /**
     * A target, its N (`TEXT#N`: the Nth match; 1 without) and what follows it: `"TEXT" REST` (quoted, the text may
     * hold spaces and `#`), else the [whole] line (`tap`) or its first word (`type`).
     */
    private fun target(args: String, whole: Boolean): Triple<String, Int, String> {
        val m = Regex("\"([^\"]*)\"(?:#(\\d+))?\\s*(.*)").matchEntire(args)
            ?: Regex(if (whole) "(.+?)(?:#(\\d+))?()" else "(\\S+?)(?:#(\\d+))?(?:\\s+(.*))?").matchEntire(args)
            ?: throw Device.Refused("tap TARGET, type TARGET TEXT")
        return Triple(m.groupValues[1], m.groupValues[2].toIntOrNull() ?: 1, m.groupValues[3])
    }

    /** "+90s", "2h", "1d", "500ms" or a plain number of ms, in ms. */
    private fun duration(text: String): Long? {
        val m = Regex("\\+?(\\d+)(ms|s|m|h|d)?").matchEntire(text.trim()) ?: return null
        val unit = mapOf("ms" to 1L, "s" to 1_000L, "m" to 60_000L, "h" to 3_600_000L, "d" to 86_400_000L)
        return m.groupValues[1].toLong() * unit.getValue(m.groupValues[2].ifEmpty { "ms" })
    }
}
