// Stand-in for the Telnetia app's backend, written for tests and the driver (not the real server).
// The in-memory state of the stand-in: accounts, tokens, recordings (calls, jobs and transcripts
// share one id space), candidates, orders, events, push tokens. Every access holds `lock`.
package stubserver;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import static stubserver.Http.fail;
import static stubserver.StubServer.*;

/**
 * Holds the server's mutable data in plain maps keyed by id, email or token, with counters for new
 * ids, plus static helpers for pricing, plan lookup and formatting. Tokens map to account ids, so
 * account(token) resolves a session in two lookups and gives null for a null or unknown token. own
 * and done check that a call belongs to the account and then its status, throwing 404, 422 or 409
 * through Http.fail. walletChanged bumps walletVersion and calls lock.notifyAll, so its caller
 * must hold lock, and any thread waiting on lock wakes. cost charges whole minutes rounded up, at
 * least one, plus one for a summary: 61 seconds with a summary gives 2 + 1 = 3.
 */
final class State {
    static final int DAILY_CAP = 500;
    static final Set<String> CALL_MODES = Set.of("sales", "negotiation", "interview", "customer_support",
            "internal_work", "personal", "friend", "medical", "legal", "education", "emotional", "voice_memo", "unknown");

    record Plan(String id, String label, int credits, int priceInr, String kind, String tier) {}

    static final List<Plan> PLANS = List.of(
            new Plan("credits_100", "Credit Pack", 100, 100, "credit_pack", "starter"),
            new Plan("credits_500", "Growth Pack", 285, 250, "credit_pack", "growth"),
            new Plan("credits_2000", "Pro Pack", 725, 600, "credit_pack", "pro"),
            new Plan("credits_5000", "Business Pack", 1800, 1500, "credit_pack", "business"),
            new Plan("telnetia_monthly", "Pro Monthly", 450, 299, "subscription", "pro"));

    static final class Account {
        long id;
        String email, name, deviceId, referralCode;
        byte[] salt, hash;       // null hash: Google-only account
        boolean google, emailVerified;
        long createdMs;
        int balance;
        Long referredBy;
        int referrals;
    }

    static final class Call {
        long id, accountId, createdMs, completedMs, sizeBytes;
        String filename, origin, source, sourcePath, sha256, error, mode, clientId;
        Long candidateId;
        String status;           // confirmed (awaiting audio) | queued | processing | done | failed
        int durationS, creditsCharged;
        boolean wantSummary = true;
        Analysis an;             // set when done
    }

    static final class Candidate {
        long id, accountId, durationMs, sizeBytes;
        String clientId, uri, displayName, folder, mime;
        Long jobId;
    }

    static final class Order {
        String id, planId;
        long accountId, createdMs;
    }

    final Object lock = new Object();
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> byEmail = new HashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<Long, Call> calls = new LinkedHashMap<>();
    final Map<Long, Candidate> candidates = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Event> events = new ArrayList<>();
    final Map<String, Map<String, Object>> pushTokens = new LinkedHashMap<>();
    final List<Map<String, Object>> notifications = new ArrayList<>();
    final Map<Long, Object> culturalProfiles = new HashMap<>();
    /** Per account: the personal coaching profile, and the last computed personal insights. */
    final Map<Long, Map<String, Object>> personalProfiles = new HashMap<>(), personalInsights = new HashMap<>();
    long nextAccountId = 1, nextId = 1001, walletVersion;
    long latestVersionCode = 113, minSupportedVersionCode = 0, processingDelayMs;
    String latestVersionName = "58.2.2";
    boolean updateRequired;
    volatile boolean stopped;

    final SecureRandom random = new SecureRandom();

    ScheduledExecutorService timer;
    String baseUrl;

    Account account(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : accounts.get(id);
    }

    static String normEmail(String e) { return e == null ? "" : e.trim().toLowerCase(Locale.ROOT); }

    Account createAccount(String email, String name, boolean google) {
        Account a = new Account();
        a.id = nextAccountId++;
        a.email = email;
        a.name = name == null || name.isBlank() ? null : name.trim();
        a.google = google;
        a.emailVerified = google;
        a.createdMs = System.currentTimeMillis();
        a.balance = WELCOME_CREDITS;
        a.referralCode = ("TN" + Long.toString(a.id * 7919 + (email.hashCode() & 0xff), 36)).toUpperCase(Locale.ROOT);
        accounts.put(a.id, a);
        byEmail.put(email, a);
        return a;
    }

    String newToken(Account a) {
        String t = "stubtoken." + randomId(18) + "." + randomId(18);
        tokens.put(t, a.id);
        return t;
    }

    String randomId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    List<Call> callsOf(Account a) {
        List<Call> l = new ArrayList<>();
        for (Call c : calls.values()) if (c.accountId == a.id) l.add(c);
        Collections.reverse(l); // newest first
        return l;
    }

    Call own(Account a, long id) {
        Call c = calls.get(id);
        if (c == null || c.accountId != a.id) throw fail(404, "Transcript not found", "error", "not_found");
        return c;
    }

    Call done(Account a, long id) {
        Call c = own(a, id);
        if (c.status.equals("failed")) throw fail(422, "Transcription failed: " + c.error, "error", c.error);
        if (!c.status.equals("done")) throw fail(409, "Transcript still processing", "status", appStatus(c));
        return c;
    }

    /** The status words of api/call/status and home (confirmed jobs still wait: queued). */
    static String appStatus(Call c) { return c.status.equals("confirmed") ? "queued" : c.status; }

    void walletChanged() {
        walletVersion++;
        lock.notifyAll();
    }

    static int cost(int seconds, boolean summary) {
        return Math.max(1, (seconds + 59) / 60) + (summary ? 1 : 0);
    }

    static Plan plan(String id) {
        String p = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        p = switch (p) {
            case "credits_300", "growth" -> "credits_500";
            case "credits_900", "pro" -> "credits_2000";
            case "starter" -> "credits_100";
            case "business" -> "credits_5000";
            default -> p;
        };
        for (Plan x : PLANS) if (x.id().equals(p)) return x;
        return PLANS.get(0);
    }

    static String contact(Call c) {
        if (c.an != null && c.an.contactName != null) return c.an.contactName;
        String n = c.filename;
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static long parseLong(String s, long def) {
        try { return s == null ? def : Long.parseLong(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    static String iso(long ms) { return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString(); }

    static LocalDate day(long ms) { return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate(); }

    static String timeLabel(long ms) {
        ZonedDateTime t = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault());
        long ago = ChronoUnit.DAYS.between(t.toLocalDate(), LocalDate.now());
        String hm = t.format(DateTimeFormatter.ofPattern("HH:mm"));
        return ago == 0 ? "Today " + hm : ago == 1 ? "Yesterday " + hm : t.format(DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ENGLISH));
    }

    static String preview(Call c) {
        if (c.an == null) return "";
        String t = c.an.transcript().replace('\n', ' ');
        return t.length() > 120 ? t.substring(0, 117) + "..." : t;
    }

    static double round2(double d) { return Math.round(d * 100) / 100.0; }
}
