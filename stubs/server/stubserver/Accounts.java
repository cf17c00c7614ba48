// Stand-in for the Telnetia app's backend, written for tests and the driver (not the real server).
// Accounts: e-mail sign-up and login, Google sign-in (id token "stub-google:<email>:<name>"),
// logout, the current user, referral codes and push-token registration.
package stubserver;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import static stubserver.Json.obj;
import static stubserver.Http.*;
import static stubserver.State.*;
import static stubserver.StubServer.*;

/**
 * Serves the account endpoints against the State it is given. Each handler takes the request and
 * the caller's account, which sign-up, login and Google sign-in ignore, and returns a Res or
 * throws what fail builds from a status and an error code. Sign-up stores a random 16-byte salt
 * and a PBKDF2-HMAC-SHA256 hash (10,000 rounds, 256 bits); login recomputes that hash and compares
 * it with MessageDigest.isEqual. Google sign-in reads the email and name straight from the id
 * token text, then creates an account or links an existing e-mail one. Each sign-in issues a token
 * from s.newToken, logout removes the request's token from s.tokens, and push registration keeps
 * one merged record per token.
 */
final class Accounts {
    private final State s;

    Accounts(State s) { this.s = s; }

    private static byte[] hash(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10_000, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    private Map<String, Object> authUser(Account a) {
        Map<String, Object> u = obj("id", a.id, "email", a.email, "name", a.name, "balance", a.balance, "tier", "basic",
                "email_verified", a.emailVerified, "device_id", a.deviceId, "plan", "basic",
                "provider", a.google ? "google" : "email");
        if (a.google) u.put("google_sub", "stub-" + a.email);
        return u;
    }

    Res signup(Req r, Account ignored) throws Exception {
        Map<String, Object> b = r.json();
        String email = normEmail(Json.str(b, "email")), password = Json.str(b, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "invalid_email");
        if (password == null || password.length() < 8 || !password.matches(".*\\p{L}.*") || !password.matches(".*\\d.*"))
            throw fail(400, "weak_password");
        if (s.byEmail.containsKey(email)) throw fail(409, "email_exists");
        Account a = s.createAccount(email, Json.str(b, "name"), false);
        a.deviceId = Json.str(b, "device_id");
        a.salt = new byte[16];
        s.random.nextBytes(a.salt);
        a.hash = hash(password, a.salt);
        s.walletChanged();
        return ok(obj("ok", true, "token", s.newToken(a), "user", authUser(a), "credits_granted", WELCOME_CREDITS));
    }

    Res login(Req r, Account ignored) throws Exception {
        Map<String, Object> b = r.json();
        Account a = s.byEmail.get(normEmail(Json.str(b, "email")));
        String password = Json.str(b, "password");
        if (a == null || a.hash == null || password == null || !MessageDigest.isEqual(a.hash, hash(password, a.salt)))
            throw fail(401, "invalid_credentials");
        return ok(obj("ok", true, "token", s.newToken(a), "user", authUser(a)));
    }

    Res google(Req r, Account ignored) {
        String idToken = Json.str(r.json(), "id_token");
        if (idToken == null || !idToken.startsWith("stub-google:")) throw fail(400, "invalid_id_token");
        String[] parts = idToken.split(":", 3);
        String email = normEmail(parts.length > 1 ? parts[1] : "");
        if (email.isEmpty()) throw fail(400, "missing_claims");
        if (!email.contains("@")) throw fail(400, "invalid_id_token");
        String name = parts.length > 2 ? parts[2] : null;
        Account a = s.byEmail.get(email);
        boolean created = a == null, linked = false;
        if (created) a = s.createAccount(email, name, true);
        else if (!a.google) { a.google = true; a.emailVerified = true; linked = true; }
        if (a.name == null && name != null && !name.isBlank()) a.name = name.trim();
        s.walletChanged();
        return ok(obj("ok", true, "token", s.newToken(a), "user_id", a.id, "email", a.email, "name", a.name,
                "balance", a.balance, "created", created, "linked", linked, "user", authUser(a)));
    }

    Res logout(Req r, Account a) {
        s.tokens.remove(r.token());
        return ok(obj("ok", true));
    }

    /** One body that the three "current user" readers accept. */
    Map<String, Object> me(Account a) {
        return obj("ok", true, "user_id", a.id, "id", a.id, "email", a.email, "name", a.name, "tier", "basic",
                "balance", a.balance, "email_verified", a.emailVerified, "user", authUser(a));
    }

    Res referralApply(Req r, Account a) {
        String code = Json.str(r.json(), "code");
        code = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        if (code.isEmpty()) throw fail(400, "invalid_code");
        Account referrer = null;
        for (Account x : s.accounts.values()) if (x.referralCode.equals(code)) referrer = x;
        if (referrer == null) throw fail(404, "invalid_code");
        if (referrer == a) throw fail(400, "own_code");
        if (a.referredBy != null) throw fail(409, "already_referred");
        a.referredBy = referrer.id;
        referrer.referrals++;
        a.balance += REFERRAL_BONUS;
        s.walletChanged();
        return ok(obj("ok", true, "credits_granted", REFERRAL_BONUS, "balance", a.balance, "referrer_name",
                referrer.name != null ? referrer.name : referrer.email.substring(0, referrer.email.indexOf('@')),
                "next", obj("message", "Your friend earns " + REFERRER_BONUS + " credits after your first purchase of \u20b9"
                        + REFERRAL_MIN_PURCHASE_INR + " or more.", "min_purchase_inr", REFERRAL_MIN_PURCHASE_INR,
                        "referrer_bonus_on_purchase", REFERRER_BONUS)));
    }

    Res referralMe(Req r, Account a) {
        String url = s.baseUrl + "/invite?code=" + a.referralCode;
        Account by = a.referredBy == null ? null : s.accounts.get(a.referredBy);
        return ok(obj("code", a.referralCode, "share_url", url,
                "share_text", "Get " + REFERRAL_BONUS + " free credits on Telnetia with my code " + a.referralCode + ": " + url,
                "referee_bonus_credits", REFERRAL_BONUS, "referrer_bonus_credits", REFERRER_BONUS,
                "min_purchase_inr", REFERRAL_MIN_PURCHASE_INR,
                // Referrer credits need a purchase, and nothing can be bought here: none are completed.
                "stats", obj("total_referrals", a.referrals, "completed_referrals", 0, "credits_earned", 0),
                "referred_by", by == null ? null : obj("user_id", by.id, "name", by.name)));
    }

    Res pushRegister(Req r, Account a) {
        Map<String, Object> b = r.json();
        String token = null;
        for (String k : List.of("fcm_token", "token", "device_token")) {
            String v = Json.str(b, k);
            if (v != null && !v.isBlank()) { token = v.trim(); break; }
        }
        if (token == null) throw fail(400, "missing_token");
        long userId = a != null ? a.id : Json.num(b, "user_id", 0);
        Map<String, Object> rec = s.pushTokens.computeIfAbsent(token, k -> new LinkedHashMap<>());
        rec.putAll(b);
        rec.put("user_id", userId);
        rec.put("path", r.path);
        rec.put("last_seen", iso(System.currentTimeMillis()));
        return ok(obj("ok", true, "registered", true, "user_id", userId, "heartbeat", r.path.endsWith("heartbeat")));
    }
}
