/*
 * Reports app opens as GET requests to a track.gif path under the API base URL, started from the
 * provider's onCreate when the process starts. A background thread checks a flag in private
 * SharedPreferences. On the first run it sends two extra events before the regular open event and
 * then sets the flag. Each request carries a random id kept in the same preferences, plus package,
 * version, SDK level, device model and a timestamp. Every error is caught and dropped, and the
 * provider serves no data.
 */
package app.telnetia.tracking;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Reports install and app-open events to a tracking endpoint when the
 * provider is created at process start.
 */
public final class TelnetiaInstallAttributionProvider extends ContentProvider {
    private static final String PREFS = "telnetia_install_attribution_v1";
    private static final String KEY_SID = "sid";
    private static final String KEY_FIRST_OPEN_SENT = "app_first_open_sent";
    /**
     * Strips one trailing slash before appending the path, so a base ending in /api/ or in /api
     * both yield /api/track.gif.
     */
    private static final String TRACK_BASE = app.telnetia.util.TelnetiaDomain.API_BASE_URL.replaceAll("/$", "") + "/track.gif";

    @Override
    public boolean onCreate() {
        // Everything is wrapped so a tracking failure cannot make provider creation fail;
        // returning true marks the provider as loaded either way.
        try {
            Context context = getContext();
            if (context != null) startTracking(context.getApplicationContext());
        } catch (Throwable ignored) {
        }
        return true;
    }

    private static void startTracking(final Context context) {
        // Network I/O runs on a separate named thread because a provider's onCreate is called on
        // the main thread.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    boolean firstOpenSent = prefs.getBoolean(KEY_FIRST_OPEN_SENT, false);
                    if (!firstOpenSent) {
                        sendEvent(context, "InstallAttribution");
                        sendEvent(context, "AppFirstOpen");
                        // Set once both sends return, whether or not they reached the server,
                        // because sendEvent reports no errors. Later runs send only AppOpen.
                        prefs.edit().putBoolean(KEY_FIRST_OPEN_SENT, true).apply();
                    }
                    sendEvent(context, "AppOpen");
                } catch (Throwable ignored) {
                }
            }
        }, "TelnetiaInstallTracking").start();
    }

    private static void sendEvent(Context context, String eventName) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String sid = prefs.getString(KEY_SID, null);
            // An id shorter than 8 characters is treated as missing and replaced. apply updates
            // the in-memory preferences at once, so the later events in the same run reuse this
            // id.
            if (sid == null || sid.length() < 8) {
                sid = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_SID, sid).apply();
            }
            String pkg = context.getPackageName();
            String versionName = "unknown";
            int versionCode = 0;
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(pkg, 0);
                // If the package lookup throws, the values stay at unknown and 0.
                versionName = pi.versionName != null ? pi.versionName : versionName;
                versionCode = pi.versionCode;
            } catch (Throwable ignored) {
            }
            StringBuilder url = new StringBuilder(TRACK_BASE);
            url.append("?e=").append(enc(eventName));
            url.append("&source=android_app");
            url.append("&client=android");
            url.append("&channel=direct_apk");
            url.append("&app=telnetia");
            url.append("&pkg=").append(enc(pkg));
            url.append("&package=").append(enc(pkg));
            url.append("&sid=").append(enc(sid));
            url.append("&version_name=").append(enc(versionName));
            url.append("&version_code=").append(versionCode);
            url.append("&sdk=").append(Build.VERSION.SDK_INT);
            url.append("&device=").append(enc(Build.MANUFACTURER + " " + Build.MODEL));
            url.append("&ts=").append(System.currentTimeMillis());
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(2500);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            // Opening the input stream is what sends the request. For HTTP error statuses it
            // throws, and the catch below absorbs that.
            input = connection.getInputStream();
            byte[] buffer = new byte[64];
            // At most 64 bytes are read and then discarded; the response body is never used.
            input.read(buffer);
        } catch (Throwable ignored) {
        } finally {
            if (input != null) try { input.close(); } catch (Throwable ignored) {}
            if (connection != null) try { connection.disconnect(); } catch (Throwable ignored) {}
        }
    }

    private static String enc(String value) {
        // Null becomes an empty parameter and spaces become plus signs, so a device string Maker
        // Model X is sent as Maker+Model+X.
        try { return URLEncoder.encode(value == null ? "" : value, "UTF-8"); } catch (Throwable ignored) { return ""; }
    }

    /**
     * The provider answers no queries or writes: reads and inserts return null, and deletes and
     * updates report zero rows.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
