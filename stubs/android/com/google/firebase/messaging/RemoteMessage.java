// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), written for this build; not the library.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message. The stand-in's messages are data messages (a string map), made by whoever
 * delivers them through {@link FirebaseMessagingService#deliver}; like the library's data
 * messages they have no sender id and no notification part.
 */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return null;
    }

    public Notification getNotification() {
        return null;
    }

    /** The notification part of a message (title and body); data messages have none. */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
