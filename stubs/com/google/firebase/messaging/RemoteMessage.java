/*
 * Stand-in for Google's push service (Firebase Cloud Messaging): one push message, its data and,
 * unless the message is data-only, its notification part.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String messageId;
    private final Map<String, String> data;
    private final Notification notification;

    /** A null body means a data-only message, which has no notification part. */
    public RemoteMessage(String messageId, Map<String, String> data, String body) {
        this.messageId = messageId;
        this.data = data;
        this.notification = body == null ? null : new Notification(body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getMessageId() {
        return messageId;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
