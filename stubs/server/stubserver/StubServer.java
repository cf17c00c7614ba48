// Stand-in for the Telnetia app's backend, written for tests and the driver (not the real server).
//
// A small working replacement of the backend on com.sun.net.httpserver (JDK 17, no libraries),
// bound to 127.0.0.1 only. The app builds every URL from one base URL, so every path is served at
// this one base, whatever host the app's code originally named. State lives in memory and every
// request runs under one lock, so the server is thread-safe.
//
// Conventions of this stand-in:
//  * Tokens: random, JWT-shaped ("stubtoken.<24>.<24>"); "Authorization: Bearer <token>" (scheme
//    matched case-insensitively, a doubled "Bearer Bearer" tolerated); 401 {"detail":...} when it is
//    missing or unknown on an authenticated endpoint. WebView pages also read the cookie sn_token.
//  * Google sign-in: Google can't be had, so api/auth/google accepts an id token of the form
//    "stub-google:<email>:<name>" (name optional) and creates or finds that account. Any other
//    token answers 400 {"detail":"invalid_id_token"}, an empty e-mail 400 "missing_claims".
//  * Words of a recording: speech recognition can't be had, so the words come from the WAV file's
//    RIFF LIST/INFO chunk, sub-chunk ICMT (comment). Lines of the comment may start with
//    "Agent:", "Customer:" or a name ("Priya:") to mark speakers; unlabelled lines continue the
//    previous speaker. Other formats (mp3, m4a, ...) carry no words: transcription fails.
//  * Credits: sign-up (e-mail or Google) grants WELCOME_CREDITS. Processing a recording costs
//    max(1, ceil(seconds / 60)) credits (feature cost transcribe_per_min = 1) plus 1 for the summary
//    (generate_summary != "0"); seconds come from the WAV header (data bytes / byte rate), or from
//    the words at 150 words a minute when the file has no audio data. Too few credits: 402 and
//    nothing stored. A failed transcription charges nothing. An upload whose SHA-256 equals one of
//    the account's recordings that is still queued or processing is refused with 409 (a finished
//    one can be processed, and charged, again). Referral apply grants 50.
//    Nothing is ever bought: orders can be created, but verify and status always answer UNPAID.
//  * The summary, insights, coaching, deal signals, follow-up drafts etc. are computed from the
//    words by the plain rules in Analysis.java.
//
// Files: StubServer (this: public API, dispatch, route table), Http (request/response plumbing),
// State (in-memory state), Accounts, Recordings, Dashboards, Billing, Site (the endpoints),
// Audio (WAV reading), Analysis (the rules), Docs (exports and pages), Json, Multipart.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.Http.*;
import static stubserver.Json.obj;
import static stubserver.State.Account;

public final class StubServer {
    /** Credits a new account starts with (the sign-up screen's "welcome bonus"). */
    public static final int WELCOME_CREDITS = 50;
    public static final int REFERRAL_BONUS = 50, REFERRER_BONUS = 150, REFERRAL_MIN_PURCHASE_INR = 99;
    public static final long MAX_UPLOAD_BYTES = 50L * 1024 * 1024;

    /** One analytics/telemetry event as received: the sink's path, the event name, the event's JSON. */
    public record Event(String sink, String name, String json) {}

    private final State s = new State();
    private final Accounts accounts = new Accounts(s);
    private final Recordings recordings = new Recordings(s);
    private final Dashboards dashboards = new Dashboards(s);
    private final Billing billing = new Billing(s);
    private final Site site = new Site(s);
    private final HttpServer http;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        s.timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "stubserver-jobs"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
        s.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        registerRoutes();
    }

    // ---------------------------------------------------------------- lifecycle and accessors

    /** Starts a server on 127.0.0.1 at the port (0 = a free port). */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    /** e.g. http://127.0.0.1:40123 (no trailing slash). */
    public String baseUrl() { return s.baseUrl; }

    public void stop() {
        s.stopped = true;
        synchronized (s.lock) { s.lock.notifyAll(); }
        http.stop(0);
        s.timer.shutdownNow();
        pool.shutdownNow();
    }

    /** Every analytics/telemetry event received, in order (batches are split into their events). */
    public List<Event> events() {
        synchronized (s.lock) { return List.copyOf(s.events); }
    }

    /** The credits of the account with this e-mail, or null when there is none. */
    public Integer credits(String email) {
        synchronized (s.lock) {
            Account a = s.byEmail.get(State.normEmail(email));
            return a == null ? null : a.balance;
        }
    }

    /** Sets an account's credits (for tests: e.g. an account with too few credits). */
    public void setCredits(String email, int credits) {
        synchronized (s.lock) {
            Account a = s.byEmail.get(State.normEmail(email));
            if (a == null) throw new IllegalArgumentException("no account " + email);
            a.balance = credits;
            s.walletChanged();
        }
    }

    /** Push tokens registered so far. */
    public List<String> pushTokens() {
        synchronized (s.lock) { return List.copyOf(s.pushTokens.keySet()); }
    }

    /** The version that latest.json and api/mobile/version announce (default 113 / 58.2.2). */
    public void setLatestVersion(long versionCode, String versionName, boolean required) {
        synchronized (s.lock) {
            s.latestVersionCode = versionCode;
            s.latestVersionName = versionName;
            s.updateRequired = required;
        }
    }

    /** Queues a re-engagement notification for a user id (served by api/mobile/reengagement/{uid}). */
    public void addNotification(long userId, String title, String body, String trigger) {
        synchronized (s.lock) {
            s.notifications.add(obj("user_id", userId, "id", "manual-" + (s.notifications.size() + 1),
                    "title", title, "body", body, "trigger", trigger));
        }
    }

    /**
     * 0 (default): uploads are processed before the upload answers. Above 0: call/upload and
     * audio/upload answer "queued"; the job turns "processing" after half the delay and done/failed
     * after the whole delay, so the app's polling sees every state.
     */
    public void setProcessingDelayMs(long ms) {
        synchronized (s.lock) { s.processingDelayMs = Math.max(0, ms); }
    }

    /** Runs a server by hand: {@code java -cp CLASSES stubserver.StubServer [port]}; prints the base URL. */
    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch

    private void add(String methods, String pattern, boolean auth, Handler h) {
        routes.add(new Route(Set.of(methods.split("\\|")), Pattern.compile(pattern), auth, h));
    }

    private void dispatch(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            Route route = null;
            Matcher m = null;
            boolean pathKnown = false;
            for (Route rt : routes) {
                Matcher mm = rt.pattern().matcher(path);
                if (!mm.matches()) continue;
                pathKnown = true;
                if (rt.methods().contains(method) || (method.equals("HEAD") && rt.methods().contains("GET"))) { route = rt; m = mm; break; }
            }
            Res res = route == null
                    ? json(pathKnown ? 405 : 404, obj("ok", false, "detail", pathKnown ? "method_not_allowed" : "not_found"))
                    : run(route, new Req(ex, path, m));
            if (res != null) send(ex, res);
        } catch (Throwable t) {
            try { send(ex, json(500, obj("ok", false, "detail", "server_error: " + t))); } catch (Throwable ignored) {}
        } finally {
            ex.close();
        }
    }

    /** Reads the body, then runs the handler under the state lock (the wallet stream waits outside it). */
    private Res run(Route route, Req r) {
        try {
            r.body = readBody(r.ex);
            if (route.h() == null) return billing.sse(r);
            synchronized (s.lock) {
                Account a = s.account(r.token());
                if (route.auth() && a == null)
                    return json(401, obj("ok", false, "detail", r.token() == null ? "not_authenticated" : "invalid_token"));
                return route.h().handle(r, a);
            }
        } catch (Fail f) {
            return json(f.status, f.body);
        } catch (IOException e) {
            return null; // the client went away
        } catch (Exception e) {
            return json(500, obj("ok", false, "detail", "server_error: " + e));
        }
    }

    // ---------------------------------------------------------------- routes

    private void registerRoutes() {
        // A: accounts
        add("POST", "/api/auth/signup", false, accounts::signup);
        add("POST", "/api/auth/login", false, accounts::login);
        add("POST", "/api/auth/google", false, accounts::google);
        add("POST", "/api/auth/logout", true, accounts::logout);
        add("GET", "/api/(auth/me|mobile/me|me|mobile/user|user/me)", true, (r, a) -> ok(accounts.me(a)));
        // H: home screens
        add("GET", "/api/mobile/home", true, dashboards::home);
        add("GET", "/api/mobile/v2/home", true, dashboards::homeV2);
        // C: recordings, jobs and transcripts (one id space)
        add("POST", "/api/call/upload", true, recordings::callUpload);
        add("GET", "/api/call/status/(\\d+)", true, (r, a) -> ok(recordings.callStatus(s.own(a, r.id(1)))));
        add("GET", "/api/call/result/(\\d+)", true, (r, a) -> recordings.callResult(s.own(a, r.id(1))));
        add("GET", "/api/call/history", true, recordings::history);
        add("POST", "/api/mobile/transcribe", true, recordings::transcribe);
        add("POST", "/api/mobile/audio/upload", true, recordings::audioUpload);
        add("GET", "/api/mobile/transcript/(\\d+)", true, (r, a) -> ok(recordings.transcriptDetail(s.own(a, r.id(1)))));
        add("GET", "/api/mobile/speakers/(\\d+)", true, recordings::speakers);
        add("GET", "/api/mobile/coach/(\\d+)", true, recordings::coach);
        add("GET", "/api/mobile/jobs/recent", true, recordings::jobsRecent);
        add("GET", "/api/mobile/jobs/queue", true, recordings::jobsQueue);
        add("GET", "/api/mobile/jobs/next", true, recordings::jobsNext);
        add("POST", "/api/mobile/jobs/confirm", true, recordings::jobsConfirm);
        add("GET", "/api/mobile/jobs/(\\d+)", true, (r, a) -> ok(recordings.jobBody(s.own(a, r.id(1)))));
        add("GET", "/api/mobile/jobs/(\\d+)/export", true, recordings::export);
        add("POST", "/api/mobile/audio/candidates/sync", true, recordings::candidatesSync);
        add("POST", "/api/mobile/credits/estimate", true, recordings::estimate);
        add("POST", "/api/mobile/ai/([A-Za-z0-9_-]+)", true, recordings::ai);
        add("POST", "/api/mobile/call-mode/(\\d+)/override", false, recordings::callMode);
        // AN: statistics computed from stored calls
        add("GET", "/api/mobile/analytics/me", true, dashboards::analyticsMe);
        add("GET", "/api/mobile/analytics/me/timeseries", true, dashboards::timeseries);
        add("GET", "/api/mobile/analytics/me/languages", true, dashboards::languages);
        // M: other features
        add("GET", "/api/mobile/customers", true, dashboards::customers);
        add("POST", "/api/mobile/product/intelligence", true, dashboards::productIntelligence);
        add("GET|POST|PUT", "/api/mobile/cultural-profile/(\\d+)", false, dashboards::culturalProfile);
        add("GET", "/api/mobile/reengagement/(\\d+)", false, dashboards::reengagement);
        add("GET|PUT|POST", "/api/mobile/personal/profile", true, dashboards::personalProfile);
        add("GET", "/api/mobile/personal/insights", true, dashboards::personalInsights);
        // W: wallet, credits, subscription (the stream has no plain handler: see run)
        add("GET", "/api/mobile/subscription/status", true, billing::subscriptionStatus);
        add("GET", "/api/mobile/wallet/stream", true, null);
        add("GET", "/api/(wallet/balance|mobile/wallet|mobile/wallet/balance|mobile/credits|mobile/credits/balance|credits/balance)",
                true, (r, a) -> ok(billing.wallet(a)));
        // P: payments (billing is not rebuilt: nothing is ever paid)
        add("POST", "/api/payments/razorpay/create-order", true, billing::createOrder);
        add("POST", "/api/payments/razorpay/verify", true, billing::verifyOrder);
        add("GET", "/api/payments/status/([A-Za-z0-9_-]+)", true, billing::orderStatus);
        // R: referral
        add("POST", "/api/referral/apply", true, accounts::referralApply);
        add("GET", "/api/referral/me", true, accounts::referralMe);
        // Push tokens (any of the app's registration paths; auth optional)
        add("POST", "/api/(push/register-token|push/register|mobile/push/register|push/heartbeat)", false, accounts::pushRegister);
        // U: update / version
        add("GET", "/api/mobile/version", false, site::version);
        add("GET", "/download/latest.json", false, site::latestJson);
        // E: telemetry sinks (record and answer 2xx)
        add("POST", "/api/(revenue/features/events|revenue-behavior/events|v32/funnel/events)", false, site::eventBatch);
        add("POST", "/api/(behavior/event|conversion/v15u5/event|sx/track)", false, site::eventSingle);
        add("GET", "/(track\\.gif|fb-install/[A-Za-z0-9_.-]+\\.gif)", false, site::pixel);
        // Pages the app opens in WebViews or a browser
        add("GET", "/|/(forgot-password|chat|account|help|packs|pricing|invite|share|privacy|terms)", false, site::page);
        add("GET", "/checkout", false, site::checkoutPage);
        add("GET", "/(payment|checkout)/failed", false, (r, a) -> html("Payment not completed",
                "<p>Reason: " + Docs.esc(r.query.getOrDefault("reason", "payment_failed")) + "</p>"));
    }
}
