// Stand-in for the Telnetia app's backend, written for tests and the driver (not the real server).
// Screens computed from stored calls: home and v2 home, analytics (me, timeseries, languages),
// customers, product intelligence, the cultural profile, the personal coaching profile and insights,
// and re-engagement notifications.
package stubserver;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.Json.obj;
import static stubserver.Http.*;
import static stubserver.State.*;
import static stubserver.StubServer.*;

final class Dashboards {
    private final State s;

    Dashboards(State s) { this.s = s; }

    Res home(Req r, Account a) {
        LocalDate today = LocalDate.now();
        int todayCount = 0, todaySeconds = 0;
        List<Object> transcripts = new ArrayList<>(), recent = new ArrayList<>();
        for (Call c : s.callsOf(a)) {
            if (c.status.equals("done")) {
                if (day(c.createdMs).equals(today)) { todayCount++; todaySeconds += c.durationS; }
                if (transcripts.size() < 20) transcripts.add(obj("id", c.id, "name", c.filename,
                        "preview", preview(c), "created_at", c.createdMs / 1000, "credits", c.creditsCharged));
            }
            if (recent.size() < 20) {
                Map<String, Object> row = obj("call_id", c.id, "filename", c.filename, "duration_s", c.durationS,
                        "status", appStatus(c), "created_at", c.createdMs / 1000);
                if (c.an != null) {
                    row.put("success_probability", c.an.successProbability);
                    row.put("emotion", c.an.emotion);
                    row.put("intent", c.an.intent);
                }
                recent.add(row);
            }
        }
        List<Object> packs = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Plan p = PLANS.get(i);
            packs.add(obj("id", i + 1, "name", p.label(), "credits", p.credits(), "price_inr", p.priceInr(), "tier", p.tier()));
        }
        return ok(obj("user", obj("id", a.id, "email", a.email, "tier", "basic", "balance", a.balance,
                        "email_verified", a.emailVerified, "name", a.name),
                "today", obj("transcripts", todayCount, "minutes", (todaySeconds + 59) / 60),
                "recent_transcripts", transcripts, "recent_calls", recent, "packs", packs));
    }

    Res homeV2(Req r, Account a) {
        LocalDate today = LocalDate.now();
        int[] perDay = new int[14]; // index 0 = 13 days ago ... 13 = today
        List<Object> recent = new ArrayList<>();
        for (Call c : s.callsOf(a)) {
            long ago = ChronoUnit.DAYS.between(day(c.createdMs), today);
            if (ago >= 0 && ago < 14) perDay[13 - (int) ago]++;
            if (recent.size() < 10 && !c.status.equals("confirmed"))
                recent.add(obj("id", c.id, "contact_name", contact(c), "time_label", timeLabel(c.createdMs),
                        "duration", Analysis.clock(c.durationS), "status", appStatus(c)));
        }
        int cur = 0, prev = 0;
        List<Integer> spark = new ArrayList<>();
        for (int i = 0; i < 7; i++) { prev += perDay[i]; cur += perDay[7 + i]; spark.add(perDay[7 + i]); }
        int delta = prev == 0 ? (cur > 0 ? 100 : 0) : Math.round(100f * (cur - prev) / prev);
        int hour = ZonedDateTime.now().getHour();
        String greeting = hour < 12 ? "Good morning" : hour < 17 ? "Good afternoon" : "Good evening";
        return ok(obj("greeting", greeting, "name", a.name != null ? a.name : a.email.substring(0, a.email.indexOf('@')),
                "stats", obj("total_calls_7d", cur, "delta_pct_vs_prev", delta, "sparkline_7d", spark),
                "recent_calls", recent, "balance", a.balance));
    }

    private Map<String, Integer> byStatus(List<Call> list) {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (String k : List.of("completed", "low_confidence", "failed", "processing", "queued", "confirmed")) m.put(k, 0);
        for (Call c : list) {
            String k = switch (c.status) {
                case "done" -> "low".equals(c.an.confidence) ? "low_confidence" : "completed";
                default -> c.status;
            };
            m.merge(k, 1, Integer::sum);
        }
        return m;
    }

    Res analyticsMe(Req r, Account a) {
        List<Call> list = s.callsOf(a);
        Map<String, Integer> st = byStatus(list);
        int succeeded = st.get("completed") + st.get("low_confidence"), used = 0;
        for (Call c : list) used += c.creditsCharged;
        double rate = list.isEmpty() ? 0.0 : Math.round(1000.0 * succeeded / list.size()) / 10.0;
        return ok(obj("user_id", a.id, "total_jobs", list.size(), "by_status", st, "succeeded_jobs", succeeded,
                "success_rate_pct", rate, "credits_used", used, "credits_balance", a.balance));
    }

    /**
     * The app has two readers of this path: Retrofit (OkHttp) wants a top-level array, the
     * HttpURLConnection bridge an object with "series". The User-Agent tells them apart.
     */
    Res timeseries(Req r, Account a) {
        int days = (int) Math.max(1, Math.min(365, parseLong(r.query.get("days"), 30)));
        LocalDate today = LocalDate.now();
        List<Call> list = s.callsOf(a);
        List<Object> series = new ArrayList<>();
        for (int i = days - 1; i >= 0; i--) {
            LocalDate d = today.minusDays(i);
            List<Call> that = list.stream().filter(c -> day(c.createdMs).equals(d)).toList();
            Map<String, Object> row = obj("date", d.toString());
            row.putAll(byStatus(that));
            row.put("total", that.size());
            series.add(row);
        }
        String ua = r.header("User-Agent");
        if (ua != null && ua.toLowerCase(Locale.ROOT).startsWith("okhttp")) return ok(series);
        return ok(obj("days", days, "series", series));
    }

    Res languages(Req r, Account a) {
        Map<String, Integer> by = new LinkedHashMap<>();
        int total = 0;
        for (Call c : s.callsOf(a)) if (c.status.equals("done")) { total++; by.merge(c.an.language, 1, Integer::sum); }
        return ok(obj("total_completed", total, "by_output_language", by, "translation_fallback_count", 0));
    }

    Res customers(Req r, Account a) {
        Map<String, Map<String, Object>> by = new LinkedHashMap<>();
        for (Call c : s.callsOf(a)) {
            if (!c.status.equals("done")) continue;
            String name = contact(c);
            if (by.containsKey(name)) continue; // newest call per contact wins
            List<String> tags = new ArrayList<>(List.of(c.an.intent.toLowerCase(Locale.ROOT), c.an.emotion.toLowerCase(Locale.ROOT)));
            List<String> topics = c.an.topics();
            tags.addAll(topics.subList(0, Math.min(2, topics.size())));
            by.put(name, obj("name", name, "context", c.an.nextBestAction().get("action") + " (" + c.an.riskDescription + ")",
                    "last_seen", timeLabel(c.createdMs), "tags", tags, "last_call_id", c.id));
        }
        return ok(obj("customers", new ArrayList<>(by.values())));
    }

    Res productIntelligence(Req r, Account a) {
        Map<String, Object> b = r.json();
        Double cost = Json.dbl(b, "cost"), listed = Json.dbl(b, "listed_price"), comp = Json.dbl(b, "competitor_price");
        if (cost == null || listed == null || cost < 0 || listed <= 0) throw fail(400, "cost and listed_price required");
        double low = comp != null && comp > 0 ? Math.min(listed, comp) * 0.9 : listed * 0.85;
        double high = comp != null && comp > 0 ? Math.max(listed, comp) * 1.1 : listed * 1.15;
        double suggested = Math.max(cost * 1.2, (low + high) / 2);
        return ok(obj("market_low", round2(low), "market_high", round2(high), "suggested_price", round2(suggested),
                "margin_pct", round2(100 * (suggested - cost) / suggested)));
    }

    Res culturalProfile(Req r, Account ignored) {
        long uid = r.id(1);
        if (r.method.equals("GET")) {
            Object p = s.culturalProfiles.get(uid);
            if (p == null) throw fail(404, "no_profile");
            return ok(obj("ok", true, "user_id", uid, "profile", p));
        }
        Map<String, Object> p = r.json();
        s.culturalProfiles.put(uid, p);
        return ok(obj("ok", true, "user_id", uid, "profile", p));
    }

    static final List<String> PROFILE_TEXT = List.of("profession", "language", "coaching_style", "goals", "bio");
    static final List<String> PROFILE_LISTS = List.of("preferred_modes", "weak_areas", "strong_areas");
    static final List<String> COACHING_STYLES = List.of("gentle", "motivational", "analytical", "direct");

    /**
     * The personal coaching profile: GET answers the stored one (only user_id before the first
     * save); PUT/POST replaces it with the known keys of the body (text fields, string lists) and
     * answers it as stored. 400 for a wrong type or an unknown coaching_style.
     */
    Res personalProfile(Req r, Account a) {
        if (r.method.equals("GET")) {
            Map<String, Object> p = s.personalProfiles.get(a.id);
            return ok(p != null ? p : obj("user_id", String.valueOf(a.id)));
        }
        Map<String, Object> b = r.json();
        Map<String, Object> p = obj("user_id", String.valueOf(a.id));
        for (String k : PROFILE_TEXT) {
            Object v = b.get(k);
            if (v == null) continue;
            if (!(v instanceof String str)) throw fail(400, "invalid_profile", "field", k);
            if (!str.isBlank()) p.put(k, str.trim());
        }
        Object style = p.get("coaching_style");
        if (style != null && !COACHING_STYLES.contains(((String) style).toLowerCase(Locale.ROOT)))
            throw fail(400, "invalid_coaching_style", "allowed", COACHING_STYLES);
        if (style != null) p.put("coaching_style", ((String) style).toLowerCase(Locale.ROOT));
        for (String k : PROFILE_LISTS) {
            Object v = b.get(k);
            if (v == null) continue;
            if (!(v instanceof List<?> list) || !list.stream().allMatch(x -> x instanceof String)) throw fail(400, "invalid_profile", "field", k);
            p.put(k, list);
        }
        p.put("updated_at", System.currentTimeMillis());
        s.personalProfiles.put(a.id, p);
        s.personalInsights.remove(a.id); // the hint follows the coaching style
        return ok(p);
    }

    /**
     * Personal insights from the account's analysed calls: the mean of each coaching score
     * (Analysis.coach, as 0..1), the weak (< 0.6) and strong (>= 0.75) ones, and a hint on the
     * weakest in the profile's coaching style. The last result is kept and answered again until
     * refresh=1 (or a profile save) asks for a new one.
     */
    Res personalInsights(Req r, Account a) {
        Map<String, Object> kept = s.personalInsights.get(a.id);
        if (kept != null && !"1".equals(r.query.get("refresh"))) return ok(kept);
        Map<String, Double> sum = new LinkedHashMap<>();
        int calls = 0;
        for (Call c : s.callsOf(a)) {
            if (!c.status.equals("done")) continue;
            calls++;
            Map<?, ?> scores = (Map<?, ?>) c.an.coach().get("scores");
            scores.forEach((k, v) -> sum.merge((String) k, ((Number) v).doubleValue() / 100.0, Double::sum));
        }
        Map<String, Double> avg = new LinkedHashMap<>();
        for (Map.Entry<String, Double> e : sum.entrySet()) avg.put(e.getKey(), round2(e.getValue() / calls));
        List<String> order = new ArrayList<>(avg.keySet()); // weakest first
        order.sort((x, y) -> Double.compare(avg.get(x), avg.get(y)));
        List<String> weak = order.stream().filter(k -> avg.get(k) < 0.6).limit(3).toList();
        List<String> strong = new ArrayList<>(order);
        Collections.reverse(strong); // strongest first
        strong = strong.stream().filter(k -> avg.get(k) >= 0.75).limit(3).toList();
        Map<String, Object> profile = s.personalProfiles.get(a.id);
        String style = profile == null ? "direct" : String.valueOf(profile.getOrDefault("coaching_style", "direct"));
        String hint = order.isEmpty() ? "Process a call to get your first personal insights."
                : coachHint(style, order.get(0), (int) Math.round(100 * avg.get(order.get(0))));
        Map<String, Object> ins = obj("user_id", String.valueOf(a.id), "total_calls", calls, "by_signal", avg,
                "top_weak", weak, "top_strong", strong,
                "coach_hint", hint, "refreshed_at", System.currentTimeMillis());
        s.personalInsights.put(a.id, ins);
        return ok(ins);
    }

    private static String coachHint(String style, String signal, int pct) {
        String tip = switch (signal) {
            case "listening" -> "let the customer do more of the talking";
            case "discovery" -> "ask at least two open questions to uncover needs";
            case "objection_handling" -> "answer objections with proof or a smaller first step";
            case "closing" -> "end every call with a dated next step";
            default -> "cut filler words and long monologues";
        };
        String name = signal.replace('_', ' ');
        return switch (style) {
            case "gentle" -> "When you're ready, try to " + tip + " (" + name + " is at " + pct + "%).";
            case "motivational" -> "You're close! " + Character.toUpperCase(tip.charAt(0)) + tip.substring(1) + " and watch your " + name + " score climb from " + pct + "%.";
            case "analytical" -> "Lowest score: " + name + " at " + pct + "% on average. Suggested change: " + tip + ".";
            default -> "Fix your " + name + " (" + pct + "%): " + tip + ".";
        };
    }

    /** Re-engagement notifications for a user id, computed from the account and its calls. */
    Res reengagement(Req r, Account ignored) {
        long uid = r.id(1);
        List<Object> pending = new ArrayList<>();
        Account a = s.accounts.get(uid);
        if (a != null) {
            List<Call> list = s.callsOf(a);
            LocalDate today = LocalDate.now();
            if (list.isEmpty())
                pending.add(obj("id", "welcome-" + uid, "title", "Your first call summary is waiting",
                        "body", "Upload a call recording to get its summary. You have " + a.balance + " credits.", "trigger", "general_welcome"));
            else {
                LocalDate last = day(list.get(0).createdMs);
                long idle = ChronoUnit.DAYS.between(last, today);
                if (idle >= 3) pending.add(obj("id", "dormant-" + uid + "-" + last, "title", "We miss you",
                        "body", "No calls analysed for " + idle + " days. Upload today's calls to keep your pipeline moving.", "trigger", "dormant"));
                int streak = 0;
                for (LocalDate d = today; ; d = d.minusDays(1)) {
                    LocalDate dd = d;
                    if (list.stream().anyMatch(c -> day(c.createdMs).equals(dd))) streak++; else break;
                }
                if (streak >= 2) pending.add(obj("id", "streak-" + uid + "-" + today + "-" + streak, "title", streak + "-day streak!",
                        "body", "You analysed calls " + streak + " days in a row.", "trigger", "streak"));
                for (Call c : list) if (c.status.equals("done")) {
                    Map<String, Object> coach = c.an.coach();
                    int score = ((Number) coach.get("overall_score")).intValue();
                    if (score < 60) pending.add(obj("id", "coach-" + c.id, "title", "Coaching tip (score " + score + ")",
                            "body", ((List<?>) coach.get("tips")).get(0), "trigger", "coach"));
                    break;
                }
            }
            if (a.balance < 20) pending.add(obj("id", "low-credits-" + uid + "-" + a.balance, "title", "Credits running low",
                    "body", "You have " + a.balance + " credits left.", "trigger", "general_low_credits"));
        }
        for (Map<String, Object> n : s.notifications)
            if (((Number) n.get("user_id")).longValue() == uid) {
                Map<String, Object> copy = new LinkedHashMap<>(n);
                copy.remove("user_id");
                pending.add(copy);
            }
        return ok(obj("user_id", uid, "pending", pending));
    }
}
