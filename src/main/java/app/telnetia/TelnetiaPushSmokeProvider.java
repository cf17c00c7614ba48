/*
 * Runs a notification smoke test when the app process starts. Android calls a content provider's
 * onCreate at that point, and onCreate starts a thread that waits 2.5 seconds, posts a local test
 * notification and then requests the FCM token. FirebaseMessaging is reached only through
 * reflection. If Firebase is missing from the classpath, the test falls back to the notification
 * alone. A received token goes to the register endpoint through postToken on another thread, and
 * the data methods do nothing.
 */
package app.telnetia;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class TelnetiaPushSmokeProvider extends ContentProvider {
    private static final String TAG = "TelnetiaPushSmoke";
    private static final String CHANNEL_ID = "telnetia_test_notifications";
    private static final String REGISTER_URL = app.telnetia.util.TelnetiaDomain.API_BASE_URL.replaceAll("/$", "") + "/api/push/register-token";

    /**
     * onCreate returns true even without a context, so the provider still counts as loaded. The
     * work moves to a thread because onCreate runs on the main thread. The 2500 ms sleep delays
     * both steps past process start.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) return true;

        new Thread(() -> {
            try {
                Thread.sleep(2500);
                showLocalNotification(context);
                registerFirebaseToken(context);
            } catch (Throwable t) {
                Log.e(TAG, "Smoke test failed", t);
            }
        }, "telnetia-push-smoke").start();

        return true;
    }

    /**
     * On API 33 and later, the notification is posted only if POST_NOTIFICATIONS is granted; below
     * 33 no runtime check is made. On API 26 and later, the channel is created first because a
     * notification must name an existing channel there. Creating it again with the same ID does
     * not duplicate it.
     */
    private static void showLocalNotification(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                int granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
                if (granted != PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "POST_NOTIFICATIONS not granted");
                    return;
                }
            }

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;

            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Telnetia test notifications", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Telnetia notification smoke test");
                manager.createNotificationChannel(channel);
            }

            // If the package has no launcher activity, tapping the notification opens the app's
            // system details screen instead.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch == null) {
                launch = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                launch.setData(Uri.parse("package:" + context.getPackageName()));
            }

            // A PendingIntent must state its mutability when targeting API 31 or later.
            // FLAG_UPDATE_CURRENT lets a repeat run reuse the intent for request code 14001 with
            // the new data.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(context, 14001, launch, flags);

            Notification n = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("Telnetia notification test 🔔")
                    .setContentText("POST_NOTIFICATIONS is working for Telnetia.")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("POST_NOTIFICATIONS is working for Telnetia. FCM token registration will be checked next."))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build();

            // With the fixed ID 14001, each run replaces the previous test notification instead of
            // adding another.
            manager.notify(14001, n);
            Log.i(TAG, "Local notification posted");
        } catch (Throwable t) {
            Log.e(TAG, "Local notification failed", t);
        }
    }

    /**
     * Calls FirebaseMessaging.getInstance().getToken() through reflection, so the class needs no
     * compile-time Firebase dependency. A missing class produces a warning, and only the local
     * notification test remains. OnCompleteListener is implemented with a dynamic Proxy whose
     * handler receives every call made on the listener.
     */
    private static void registerFirebaseToken(Context context) {
        try {
            Class<?> messagingClass = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            Object messaging = messagingClass.getMethod("getInstance").invoke(null);
            Object task = messagingClass.getMethod("getToken").invoke(messaging);
            Class<?> listenerClass = Class.forName("com.google.android.gms.tasks.OnCompleteListener");
            Object listener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class[] { listenerClass },
                    (proxy, method, args) -> {
                        try {
                            // A call other than onComplete with exactly one argument is ignored
                            // and returns null.
                            if (!"onComplete".equals(method.getName()) || args == null || args.length != 1) return null;
                            Object completedTask = args[0];
                            // isSuccessful and getResult are looked up on the completed task's
                            // runtime class. A failed task logs a warning and stops, and a null
                            // token is dropped without a log.
                            Object ok = completedTask.getClass().getMethod("isSuccessful").invoke(completedTask);
                            if (!Boolean.TRUE.equals(ok)) {
                                Log.w(TAG, "FCM token task not successful");
                                return null;
                            }
                            Object tokenObj = completedTask.getClass().getMethod("getResult").invoke(completedTask);
                            if (tokenObj != null) {
                                String token = String.valueOf(tokenObj);
                                // The listener runs on the main thread, so the network post runs on its own thread.
                                new Thread(() -> postToken(context, token), "telnetia-push-token").start();
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "FCM token listener failed", t);
                        }
                        return null;
                    }
            );
            // The method is looked up with the listener interface type, so the
            // addOnCompleteListener overload that takes only a listener is matched.
            task.getClass().getMethod("addOnCompleteListener", listenerClass).invoke(task, listener);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Firebase Messaging class not found; local notification test only");
        } catch (Throwable t) {
            Log.e(TAG, "FCM token registration failed", t);
        }
    }

    /**
     * Posts synchronously and only logs the status code, so callers run it on its own thread. The
     * payload adds the ANDROID_ID setting as device_id and uses the key package, not package_name.
     * Any failure, including a network error, is logged and ignored.
     */
    private static void postToken(Context context, String token) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("token", token);
            payload.put("fcm_token", token);
            payload.put("device_token", token);
            payload.put("package", context.getPackageName());
            payload.put("platform", "android");
            payload.put("source", "android_v14u_smoke");
            payload.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

            byte[] bytes = payload.toString().getBytes("UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(REGISTER_URL).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(bytes);
                }
                int code = conn.getResponseCode();
                Log.i(TAG, "Token register response code=" + code);
            } finally {
                conn.disconnect();
            }
        } catch (Throwable t) {
            Log.e(TAG, "Token POST failed", t);
        }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
