// Stand-in for Firebase (com.google.firebase:firebase-common), written for this build; not the library.
package com.google.firebase;

import android.app.Application;
import android.content.Context;

/**
 * The process's Firebase app: here only the application context that the messaging stand-in
 * keeps its token under. The library initializes itself at process start through a content
 * provider; the stand-in takes the running application the same way, so that under Robolectric,
 * where every test has a new application in one JVM, it never holds on to an old one.
 */
public class FirebaseApp {
    private static volatile Context initialized;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        initialized = context.getApplicationContext();
        return new FirebaseApp(initialized);
    }

    /** The default app; throws, as the library does, when there is no application to make it from. */
    public static FirebaseApp getInstance() {
        Context context = currentApplication();
        if (context == null) context = initialized;
        if (context == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return new FirebaseApp(context);
    }

    public Context getApplicationContext() {
        return context;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
