/*
 * Fetches the device's Firebase Cloud Messaging token and reports it to the backend's register
 * endpoint, then sends a heartbeat with the same token. register asks FirebaseMessaging for the
 * token asynchronously and, once a non-blank token arrives, hands it to postToken. postToken makes
 * both HTTP posts on a new thread through the shared postJson helper, then saves the token, the
 * register status and a timestamp in a private preference file. Failures are logged and swallowed,
 * so callers never see an exception.
 */
package app.telnetia;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class TelnetiaPushRegistrar {
    private static final String TAG = "TelnetiaPushRegistrar";
    /**
     * One trailing slash is stripped from the base before the path is appended, so a base ending
     * in "/" still gives a single slash in the joined URL.
     */
    private static final String REGISTER_URL = app.telnetia.util.TelnetiaDomain.API_BASE_URL.replaceAll("/$", "") + "/api/push/register-token";
    private static final String HEARTBEAT_URL = app.telnetia.util.TelnetiaDomain.API_BASE_URL.replaceAll("/$", "") + "/api/push/heartbeat";

    private TelnetiaPushRegistrar() {}

    /**
     * The application context is captured because the listener may run later, and it should not
     * keep a short-lived context alive. A failed task, or a null or whitespace-only token, ends
     * the flow with a warning.
     */
    public static void register(Context context, String source) {
        try {
            Context appContext = context.getApplicationContext();
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                try {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "FCM token fetch failed", task.getException());
                        return;
                    }
                    String token = task.getResult();
                    if (token == null || token.trim().isEmpty()) {
                        Log.w(TAG, "FCM token empty");
                        return;
                    }
                    postToken(appContext, token, source);
                } catch (Throwable t) {
                    Log.e(TAG, "Token listener failed", t);
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "FCM registration failed", t);
        }
    }

    /**
     * The work runs on a new thread so the blocking network calls stay off the caller's thread.
     * The token is sent under three keys and the package name under two, each with the same value.
     */
    public static void postToken(Context context, String token, String source) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("token", token);
                body.put("fcm_token", token);
                body.put("device_token", token);
                body.put("platform", "android");
                body.put("package_name", context.getPackageName());
                body.put("app_package", context.getPackageName());
                body.put("source", source == null ? "unknown" : source);
                body.put("sdk_int", Build.VERSION.SDK_INT);
                body.put("manufacturer", Build.MANUFACTURER);
                body.put("model", Build.MODEL);
                try {
                    // The version lookup is best effort: a failure leaves out version_name and
                    // version_code, and the post still goes ahead. API 28 and later read the long
                    // version code; older releases read the int field.
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    body.put("version_name", info.versionName);
                    if (Build.VERSION.SDK_INT >= 28) body.put("version_code", info.getLongVersionCode());
                    else body.put("version_code", info.versionCode);
                } catch (Throwable ignored) {}

                // Any status code is saved, error codes included. Only an exception from postJson
                // skips both the preference write and the heartbeat.
                int code = postJson(REGISTER_URL, body);
                Log.i(TAG, "Register token HTTP=" + code);
                context.getSharedPreferences("telnetia_push_v14v", Context.MODE_PRIVATE)
                        .edit()
                        .putString("last_token", token)
                        .putInt("last_register_http", code)
                        .putLong("last_register_at", System.currentTimeMillis())
                        .apply();

                // The heartbeat has its own try, so a heartbeat failure is only a warning and the
                // register result is already saved.
                try {
                    JSONObject hb = new JSONObject();
                    hb.put("token", token);
                    hb.put("fcm_token", token);
                    hb.put("platform", "android");
                    hb.put("package_name", context.getPackageName());
                    hb.put("source", "v14v_heartbeat");
                    int hcode = postJson(HEARTBEAT_URL, hb);
                    Log.i(TAG, "Heartbeat HTTP=" + hcode);
                } catch (Throwable t) {
                    Log.w(TAG, "Heartbeat failed", t);
                }
            } catch (Throwable t) {
                Log.e(TAG, "Post token failed", t);
            }
        }, "telnetia-token-register").start();
    }

    /**
     * Returns only the status code; the body is never read. Exactly one of the two streams is
     * usable for a given response, and closing the other throws or hits null, which is ignored.
     */
    private static int postJson(String endpoint, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(12000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Accept", "application/json");
        try (OutputStream os = conn.getOutputStream()) {
            os.write(bytes);
        }
        int code = conn.getResponseCode();
        try { conn.getInputStream().close(); } catch (Throwable ignored) {}
        try { conn.getErrorStream().close(); } catch (Throwable ignored) {}
        return code;
        } finally {
            conn.disconnect();
        }
    }
}
