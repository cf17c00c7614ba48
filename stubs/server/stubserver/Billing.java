// Stand-in for the Telnetia app's backend, written for tests and the driver (not the real server).
// Wallet and billing: the balance under every name the app reads, subscription status, the wallet
// event stream (SSE), and the orders API. Billing is not rebuilt: orders can be created, but verify
// and status always answer UNPAID, and no credit is ever added for a payment.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;

import static stubserver.Json.obj;
import static stubserver.Http.*;
import static stubserver.State.*;
import static stubserver.StubServer.*;

final class Billing {
    private final State s;

    Billing(State s) { this.s = s; }

    private int usedToday(Account a) {
        int used = 0;
        for (Call c : s.calls.values())
            if (c.accountId == a.id && c.completedMs > 0 && day(c.completedMs).equals(LocalDate.now())) used += c.creditsCharged;
        return used;
    }

    Map<String, Object> wallet(Account a) {
        int b = a.balance;
        return obj("ok", true, "balance", b, "credits", b, "credits_available", b, "wallet_balance", b, "available", b,
                "available_credits", b, "current_balance", b, "available_balance", b, "total_balance", b,
                "balance_remaining", b, "credits_balance", b, "pack_balance", b, "sub_balance", 0, "sub_active", false,
                "source", "/api/wallet/balance", "data", obj("balance", b, "credits", b));
    }

    Res subscriptionStatus(Req r, Account a) {
        int used = usedToday(a);
        return ok(obj("ok", true, "sub_active", false, "sub_plan", null, "sub_balance", 0, "sub_end_time", null,
                "sub_balance_reset_at", null, "pack_balance", a.balance, "total_balance", a.balance,
                "daily_cap", DAILY_CAP, "daily_used", used, "daily_remaining", Math.max(0, DAILY_CAP - used),
                "feature_costs", obj("transcribe_per_min", 1, "summary", 1, "coach", 3, "insights", 2, "followup", 1),
                "preview_1min_cost", 4));
    }

    /** Server-sent events: the wallet now, then again whenever it changes; a comment line every 15 s. */
    Res sse(Req r) throws IOException, InterruptedException {
        Account a;
        synchronized (s.lock) { a = s.account(r.token()); }
        if (a == null) return json(401, obj("ok", false, "detail", "not_authenticated"));
        HttpExchange ex = r.ex;
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody()) {
            String last = null;
            while (!s.stopped) {
                String payload;
                synchronized (s.lock) {
                    payload = Json.write(obj("balance", a.balance, "sub_balance", 0, "sub_active", false, "total_balance", a.balance));
                    if (payload.equals(last)) {
                        long v = s.walletVersion, until = System.currentTimeMillis() + 15_000;
                        while (!s.stopped && v == s.walletVersion && System.currentTimeMillis() < until)
                            s.lock.wait(Math.max(1, until - System.currentTimeMillis()));
                        payload = Json.write(obj("balance", a.balance, "sub_balance", 0, "sub_active", false, "total_balance", a.balance));
                    }
                }
                if (s.stopped) break;
                String chunk = payload.equals(last) ? ": keep-alive\n\n" : "event: wallet\ndata: " + payload + "\n\n";
                os.write(chunk.getBytes(StandardCharsets.UTF_8));
                os.flush();
                last = payload;
            }
        }
        return null;
    }

    Res createOrder(Req r, Account a) {
        Map<String, Object> b = r.json();
        Plan p = plan(Json.str(b, "plan_id"));
        Order o = new Order();
        o.id = "order_" + s.randomId(10).replace("-", "x").replace("_", "y");
        o.planId = p.id();
        o.accountId = a.id;
        o.createdMs = System.currentTimeMillis();
        s.orders.put(o.id, o);
        return ok(obj("ok", true, "order_id", o.id, "amount", p.priceInr() * 100, "amount_inr", p.priceInr(), "currency", "INR",
                "key_id", "rzp_test_stubserver", "credits", p.credits(), "plan_id", p.id(), "plan_label", p.label(), "label", p.label(),
                "status", "created", "pay_url", s.baseUrl + "/checkout?plan_id=" + p.id() + "&order_id=" + o.id));
    }

    private Order order(Account a, String id) {
        Order o = id == null ? null : s.orders.get(id);
        if (o == null || o.accountId != a.id) throw fail(404, "order_not_found");
        return o;
    }

    private Map<String, Object> unpaid(Order o, Account a) {
        return obj("ok", true, "success", false, "status", "UNPAID", "order_id", o.id, "plan_id", o.planId,
                "credits", 0, "credited", false, "balance", a.balance,
                "detail", "payment_not_captured: billing is not available on this server");
    }

    Res verifyOrder(Req r, Account a) {
        return ok(unpaid(order(a, Json.str(r.json(), "razorpay_order_id")), a));
    }

    Res orderStatus(Req r, Account a) {
        return ok(unpaid(order(a, r.m.group(1)), a));
    }
}
