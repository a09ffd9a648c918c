/*
 * Receives Firebase push messages and turns those carrying a whitelisted portal path into
 * notifications that reopen PortalActivity at that path. validPath is shared with PortalActivity,
 * which checks the same extra again when the notification is tapped, and configure creates the
 * notification channel both from the activity and before each notification.
 */
package pl.com.privovan.portal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class PortalPush extends FirebaseMessagingService {
    static final String CHANNEL = "privovan_portal";
    static final String PATH = "portal_path";

    static boolean validPath(String path) {
        // Allows exactly /?section=friends or /posts/ followed by one to ten digits without a
        // leading zero, so /posts/0 and /posts/07 are rejected.
        return path != null && (path.equals("/?section=friends") || path.matches("/posts/[1-9][0-9]{0,9}"));
    }

    static void configure(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Powiadomienia portalu",
                NotificationManager.IMPORTANCE_DEFAULT);
        // Creating a channel that already exists does not add a second one, so repeated calls
        // leave a single channel.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        String path = message.getData().get(PATH);
        RemoteMessage.Notification body = message.getNotification();
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // Messages without a valid path, without a notification part, or arriving while
        // notifications are off are dropped.
        if (!validPath(path) || body == null || !notifications.areNotificationsEnabled())
            return;
        configure(this);
        // The same id serves as notification id and PendingIntent request code, so a repeated
        // message id replaces its earlier notification and FLAG_UPDATE_CURRENT refreshes its path;
        // without a message id, the path hash makes notifications for one path replace each other.
        int id = message.getMessageId() == null ? path.hashCode() : message.getMessageId().hashCode();
        PendingIntent action = PendingIntent.getActivity(this, id,
                new Intent(this, PortalActivity.class).putExtra(PATH, path),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Private visibility keeps the body text off a secure lock screen, and auto-cancel clears
        // the notification once tapped.
        notifications.notify(id, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("privovan")
                .setContentText(body.getBody())
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(action)
                .setAutoCancel(true)
                .build());
    }
}
