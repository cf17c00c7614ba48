// Stand-in for the Telnetia app's backend, written for tests and the driver (not the real server).
// HTTP plumbing: the request (query, body, bearer token) and response types, the route record,
// refusals (Fail: a status and a JSON body) and small response builders.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.Json.obj;
import static stubserver.StubServer.MAX_UPLOAD_BYTES;
import static stubserver.State.Account;

final class Http {
    private Http() {}

    interface Handler { Res handle(Req r, Account a) throws Exception; }

    record Route(Set<String> methods, Pattern pattern, boolean auth, Handler h) {}

    static final class Res {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    /** A refusal with its HTTP status and JSON body, thrown from anywhere inside a handler. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Map<String, Object> body;

        Fail(int status, Map<String, Object> body) {
            super(String.valueOf(body.get("detail")), null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    static Fail fail(int status, String detail, Object... extra) {
        Map<String, Object> b = obj("ok", false, "detail", detail);
        b.putAll(obj(extra));
        return new Fail(status, b);
    }

    static final class Req {
        final HttpExchange ex;
        final String method, path;
        final Matcher m;
        final Map<String, String> query = new LinkedHashMap<>();
        byte[] body = new byte[0];

        Req(HttpExchange ex, String path, Matcher m) {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            this.path = path;
            this.m = m;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
                query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        long id(int group) {
            try { return Long.parseLong(m.group(group)); } catch (NumberFormatException e) { throw fail(404, "not_found"); }
        }

        String text() { return new String(body, StandardCharsets.UTF_8); }

        /** The body as a JSON object (an empty body reads as {}); 400 when it is not one. */
        Map<String, Object> json() {
            String t = text().trim();
            if (t.isEmpty()) return new LinkedHashMap<>();
            try {
                if (Json.parse(t) instanceof Map<?, ?> map) {
                    @SuppressWarnings("unchecked") Map<String, Object> o = (Map<String, Object>) map;
                    return o;
                }
            } catch (IllegalArgumentException ignored) {}
            throw fail(400, "invalid_json");
        }

        /** The bearer token from Authorization, else the WebView cookie sn_token. */
        String token() {
            String h = header("Authorization");
            if (h != null) {
                String t = h.trim();
                while (t.regionMatches(true, 0, "bearer ", 0, 7)) t = t.substring(7).trim();
                if (!t.isEmpty()) return t;
            }
            String cookie = header("Cookie");
            if (cookie != null) for (String c : cookie.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sn_token")) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
            return null;
        }
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        String len = ex.getRequestHeaders().getFirst("Content-Length");
        if (len != null && Long.parseLong(len.trim()) > MAX_UPLOAD_BYTES + 64 * 1024) throw fail(413, "file_too_large", "max_bytes", MAX_UPLOAD_BYTES);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                if (out.size() > MAX_UPLOAD_BYTES + 64 * 1024) throw fail(413, "file_too_large", "max_bytes", MAX_UPLOAD_BYTES);
            }
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, Res res) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", res.type);
        res.headers.forEach(h::set);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(res.status, head || res.body.length == 0 ? -1 : res.body.length);
        if (!head && res.body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(res.body); }
    }

    static Res json(int status, Object body) {
        Res r = new Res();
        r.status = status;
        r.body = Json.write(body).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Res ok(Object body) { return json(200, body); }

    static Res bytes(String type, byte[] body) {
        Res r = new Res();
        r.type = type;
        r.body = body;
        return r;
    }

    static Res html(String title, String bodyHtml) {
        return bytes("text/html; charset=utf-8", Docs.page(title, bodyHtml).getBytes(StandardCharsets.UTF_8));
    }
}
