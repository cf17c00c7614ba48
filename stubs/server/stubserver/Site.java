// Stand-in for the Telnetia app's backend, written for tests and the driver (not the real server).
// Version data (api/mobile/version, download/latest.json), the telemetry sinks (every event is
// recorded and answered 2xx) and the tiny HTML pages the app opens in WebViews or a browser.
package stubserver;

import java.time.LocalDate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Json.obj;
import static stubserver.Http.*;
import static stubserver.State.*;
import static stubserver.StubServer.*;

/**
 * Each handler takes the parsed request and the caller's account (null when signed out) and
 * returns a Res built by the Http helpers. The version handlers read the version fields of the
 * shared State. The event and pixel handlers pass each item through record, which names it by the
 * first of event_name, event or e that is present and appends it, serialized, to State.events. The
 * page handlers build HTML from PLANS and the account.
 */
final class Site {
    private final State s;

    Site(State s) { this.s = s; }

    Res version(Req r, Account ignored) {
        return ok(obj("min_version_code", s.minSupportedVersionCode, "latest_version_code", s.latestVersionCode,
                "latest_version_name", s.latestVersionName, "download_url", s.baseUrl + "/download/app-latest.apk",
                "changelog", "Version " + s.latestVersionName + " (" + s.latestVersionCode + ")", "required", s.updateRequired));
    }

    Res latestJson(Req r, Account ignored) {
        return ok(obj("packageName", "app.telnetia", "versionCode", s.latestVersionCode, "versionName", s.latestVersionName,
                "apkUrl", s.baseUrl + "/download/app-latest.apk", "required", s.updateRequired,
                "minSupportedVersionCode", s.minSupportedVersionCode, "remindAfterHours", 24,
                "message", "Telnetia " + s.latestVersionName + " is available.", "apkSha256", "", "fileSize", "",
                "releaseDate", LocalDate.now().toString()));
    }

    private void record(String sink, Object event) {
        String name = Json.str(event, "event_name");
        if (name == null) name = Json.str(event, "event");
        if (name == null) name = Json.str(event, "e");
        s.events.add(new Event(sink, name, Json.write(event)));
    }

    Res eventBatch(Req r, Account ignored) {
        Object list = r.json().get("events");
        if (!(list instanceof List<?> items)) throw fail(400, "events array required");
        for (Object e : items) record(r.path, e);
        return ok(obj("ok", true, "accepted", items.size()));
    }

    Res eventSingle(Req r, Account ignored) {
        Map<String, Object> b = r.json();
        if (b.isEmpty()) throw fail(400, "empty_event");
        record(r.path, b);
        return ok(obj("ok", true, "accepted", 1));
    }

    private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

    Res pixel(Req r, Account ignored) {
        Map<String, Object> q = new LinkedHashMap<>(r.query);
        record(r.path, q);
        return bytes("image/gif", GIF);
    }

    Res page(Req r, Account a) {
        String who = a == null ? "<p>Not signed in.</p>"
                : "<p>Signed in as " + Docs.esc(a.email) + " - " + a.balance + " credits.</p>";
        return switch (r.path) {
            case "/" -> html("Telnetia", who + "<p><a href=\"/account\">Account</a> | <a href=\"/packs\">Credit packs</a> | "
                    + "<a href=\"/help\">Help</a> | <a href=\"/chat\">Chat</a></p>");
            case "/forgot-password" -> html("Reset password",
                    "<p>Password reset e-mails are not sent by this test server. Sign in with Google instead.</p>");
            case "/chat" -> html("Chat with support", who + "<p>Live chat is not staffed on this test server.</p>");
            case "/account" -> html("Your account", who);
            case "/help" -> html("Help", "<p>Upload a call recording to get its transcript, summary and coaching.</p>");
            case "/packs", "/pricing" -> {
                StringBuilder sb = new StringBuilder(who + "<ul>");
                for (Plan p : PLANS) sb.append("<li>").append(Docs.esc(p.label())).append(": ").append(p.credits())
                        .append(" credits, \u20b9").append(p.priceInr()).append(" - <a href=\"/checkout?plan_id=").append(p.id())
                        .append("\">Buy</a></li>");
                yield html("Credit packs", sb.append("</ul>").toString());
            }
            case "/invite", "/share" -> html("Join Telnetia", "<p>Sign up and get " + WELCOME_CREDITS + " free credits"
                    + (r.query.containsKey("code") ? " plus " + REFERRAL_BONUS + " with code " + Docs.esc(r.query.get("code")) : "") + ".</p>");
            case "/privacy" -> html("Privacy", "<p>This test server keeps everything in memory and forgets it when it stops.</p>");
            default -> html("Terms", "<p>Test server terms: nothing here is billed.</p>");
        };
    }

    Res checkoutPage(Req r, Account a) {
        Plan p = plan(r.query.get("plan_id"));
        return html("Checkout: " + p.label(), (a == null ? "<p>Not signed in.</p>" : "<p>Account: " + Docs.esc(a.email) + "</p>")
                + "<p>" + p.credits() + " credits for \u20b9" + p.priceInr() + "</p>"
                + "<p>Payments are not processed by this test server: nothing is charged and no credits are added.</p>"
                + "<p><a id=\"cancel\" href=\"/payment/failed?reason=billing_unavailable\">Back to the app</a></p>");
    }
}
