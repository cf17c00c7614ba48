// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), written for this build; not the library.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import java.util.List;

/**
 * Base of the app's push service. The library binds it when a message arrives from Google's
 * servers; here {@link #deliver} plays that part for the driver.
 */
public class FirebaseMessagingService extends Service {
    /** The action the app's service declares in its manifest intent-filter. */
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Hands a message to the service the app's manifest declares for {@link #ACTION_MESSAGING_EVENT}:
     * creates it on the application context, calls onMessageReceived, destroys it. Returns false
     * when the manifest declares no such service.
     */
    public static boolean deliver(Context context, RemoteMessage message) throws ReflectiveOperationException {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        if (found == null || found.isEmpty()) return false;
        FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(found.get(0).serviceInfo.name)
                .getDeclaredConstructor().newInstance();
        service.attachBaseContext(app);
        service.onCreate();
        try {
            service.onMessageReceived(message);
        } finally {
            service.onDestroy();
        }
        return true;
    }
}
