// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), written for this build; not the library.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.UUID;

/**
 * Hands out this install's registration token: made once, on first request, and kept in the
 * stand-in's own preferences file, so it stays the same until the app's data is cleared.
 */
public class FirebaseMessaging {
    private static final String PREFS = "com.google.firebase.messaging.stub";
    private static final String KEY_TOKEN = "token";

    private static volatile boolean autoInitEnabled = true;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** The messaging of the current {@link FirebaseApp}; its state lives in that app's files. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /** The token, always available here: "fcm:" and 32 hex digits. */
    public Task<String> getToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (FirebaseMessaging.class) {
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = "fcm:" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            return Tasks.forResult(token);
        }
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }
}
