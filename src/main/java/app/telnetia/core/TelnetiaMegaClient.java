/*
 * Shared HTTP helpers for the mobile API. Each request resolves the base URL, attaches a bearer
 * token found in the app's shared preferences and returns the response body as text. postJson and
 * get build the request, and readResponse reads the body and turns statuses outside 200–399 into a
 * RuntimeException. The credit and job helpers paste caller-supplied JSON array text into fixed
 * bodies, so that text must already be valid JSON. No state is kept, and the base URL and token
 * are looked up again on every request.
 */
package app.telnetia.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Small shared network/auth helpers.
 */
public final class TelnetiaMegaClient {
    public static final String VERSION = "v58.0";
    private TelnetiaMegaClient() {}

    /**
     * Reads TelnetiaDomain by reflection and takes the first public field named API_BASE_URL or
     * BASE_URL whose value starts with "http", minus one trailing slash. getFields has no fixed
     * order, so when both fields qualify either one may win. A missing class, no qualifying field
     * or a reflection error returns the fixed default.
     */
    public static String apiBase() {
        try {
            Class<?> domain = Class.forName("app.telnetia.util.TelnetiaDomain");
            for (Field f : domain.getFields()) {
                String name = f.getName();
                if ("API_BASE_URL".equals(name) || "BASE_URL".equals(name)) {
                    Object v = f.get(null);
                    if (v != null && String.valueOf(v).startsWith("http")) return String.valueOf(v).replaceAll("/$", "");
                }
            }
        } catch (Throwable ignored) {}
        return "https://api.service.example";
    }

    /**
     * An empty string means no token was found, and callers then send no Authorization header. A
     * value that already starts with "bearer " in any case is kept as is. Otherwise the prefix is
     * added, so "abc…" becomes "Bearer abc…".
     */
    public static String bearer(Context ctx) {
        String tok = findToken(ctx);
        if (tok == null || tok.trim().length() == 0) return "";
        tok = tok.trim();
        return tok.toLowerCase(Locale.US).startsWith("bearer ") ? tok : "Bearer " + tok;
    }

    /**
     * A null body is sent as "{}". The writer is closed before the raw stream in finally, and an
     * exception from the stream's own close still propagates. The response, including error
     * statuses, goes through readResponse.
     */
    public static String postJson(Context ctx, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(apiBase() + path).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(45000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        String b = bearer(ctx);
        if (b.length() > 0) c.setRequestProperty("Authorization", b);
        OutputStream os = c.getOutputStream();
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        try {
            w.write(json == null ? "{}" : json);
            w.flush();
        } finally {
            try { w.close(); } catch (Exception ignored) {}
            os.close();
        }
        return readResponse(c);
    }

    /**
     * Sends no body but uses the same timeouts and optional Authorization header as postJson.
     */
    public static String get(Context ctx, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(apiBase() + path).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(45000);
        c.setRequestMethod("GET");
        String b = bearer(ctx);
        if (b.length() > 0) c.setRequestProperty("Authorization", b);
        return readResponse(c);
    }

    /**
     * The array text is inserted verbatim, so a null argument becomes the literal null in the
     * JSON. Both estimateCredits and confirmJobs always set include_deal_intelligence to true.
     */
    public static String estimateCredits(Context ctx, String filesJsonArray) throws Exception {
        return postJson(ctx, "/api/mobile/credits/estimate",
                "{\"include_deal_intelligence\":true,\"files\":" + filesJsonArray + "}");
    }

    public static String syncCandidates(Context ctx, String candidatesJsonArray) throws Exception {
        return postJson(ctx, "/api/mobile/audio/candidates/sync",
                "{\"candidates\":" + candidatesJsonArray + "}");
    }

    public static String confirmJobs(Context ctx, String candidateIdsJsonArray) throws Exception {
        return postJson(ctx, "/api/mobile/jobs/confirm",
                "{\"candidate_ids\":" + candidateIdsJsonArray + ",\"include_deal_intelligence\":true}");
    }

    public static String queue(Context ctx) throws Exception { return get(ctx, "/api/mobile/jobs/queue"); }
    public static String nextJob(Context ctx) throws Exception { return get(ctx, "/api/mobile/jobs/next"); }

    /**
     * Statuses 200–399 read the input stream and any other status reads the error stream. The
     * error stream may be null, which leaves the body empty. Each line gets a trailing newline, so
     * a body "ok" returns "ok\n", and a 404 with body "x" throws "HTTP 404: x\n".
     */
    private static String readResponse(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        InputStream is = code >= 200 && code < 400 ? c.getInputStream() : c.getErrorStream();
        StringBuilder sb = new StringBuilder();
        if (is != null) {
            BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append('\n');
            } finally {
                r.close();
            }
        }
        if (code < 200 || code >= 400) throw new RuntimeException("HTTP " + code + ": " + sb.toString());
        return sb.toString();
    }

    // Looks through well-known and all existing shared preference files for a stored auth token.
    private static String findToken(Context ctx) {
        // A null context yields no token, so bearer returns "" and no header is sent.
        if (ctx == null) return null;
        // The known names are tried first in listed order, the app's own session file first,
        // followed by files found on disk. The set drops duplicates.
        LinkedHashSet<String> files = new LinkedHashSet<>();
        String[] known = new String[] {"telnetia_session", "auth", "session", "telnetia_auth", "user", "user_prefs", "prefs", "app_prefs", "secure_prefs"};
        for (String k : known) files.add(k);
        try {
            // Listing the shared_prefs directory adds every preference file the app has, with the
            // .xml suffix removed to match the name getSharedPreferences takes. If listing fails,
            // only the known names are searched.
            File dir = new File(ctx.getApplicationInfo().dataDir, "shared_prefs");
            File[] list = dir.listFiles();
            if (list != null) for (File f : list) {
                String n = f.getName();
                if (n.endsWith(".xml")) n = n.substring(0, n.length() - 4);
                files.add(n);
            }
        } catch (Throwable ignored) {}
        for (String fn : files) {
            try {
                // A file whose read throws is skipped, and the search moves on to the next name.
                Map<String, ?> all = ctx.getSharedPreferences(fn, Context.MODE_PRIVATE).getAll();
                for (Map.Entry<String, ?> e : all.entrySet()) {
                    String k = String.valueOf(e.getKey()).toLowerCase(Locale.US);
                    String v = e.getValue() == null ? "" : String.valueOf(e.getValue());
                    // The first pass prefers keys mentioning token, jwt, access or auth. The
                    // second pass accepts any value that looks like a token, in the known files
                    // only. Map order is not fixed, so ties have no set winner.
                    if ((k.contains("token") || k.contains("jwt") || k.contains("access") || k.contains("auth")) && looksLikeToken(v)) return v;
                }
                if (!Arrays.asList(known).contains(fn)) continue;
                for (Object v : all.values()) {
                    String s = v == null ? "" : String.valueOf(v);
                    if (looksLikeToken(s)) return s;
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * After trimming, a value counts as a token when it has at least 24 characters, no space and
     * no "http" prefix, and either contains a dot or is at least 40 characters long. For example,
     * a 30-character value with two dots passes, and a 30-character value with no dot fails.
     */
    private static boolean looksLikeToken(String s) {
        s = s == null ? "" : s.trim();
        if (s.length() < 24 || s.contains(" ") || s.startsWith("http")) return false;
        int dots = 0; for (int i=0;i<s.length();i++) if (s.charAt(i)=='.') dots++;
        return dots >= 1 || s.length() >= 40;
    }
}
