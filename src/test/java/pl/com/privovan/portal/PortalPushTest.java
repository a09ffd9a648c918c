/*
 * Feeds push messages straight into PortalPush.onMessageReceived and reads what the shadow
 * NotificationManager posted. receive builds a message with the path under PortalPush.PATH only
 * when one is given, and with a notification part only when the body is not null. Tests cover the
 * posted notification and its tap intent, the cases that are dropped, replacement by message id,
 * and the paths that are accepted.
 */
package pl.com.privovan.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PortalPushTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with a fresh service and an
     * empty notification list.
     */
    private final PortalPush push = Robolectric.setupService(PortalPush.class);
    private final ShadowNotificationManager notifications =
            shadowOf(push.getSystemService(NotificationManager.class));

    private void receive(String id, String path, String body) {
        // A null path gives empty data.
        push.onMessageReceived(new RemoteMessage(id, path == null ? Map.of() : Map.of(PortalPush.PATH, path), body));
    }

    @Test public void messageWithPortalPathBecomesNotificationOpeningIt() {
        receive("m1", "/posts/15", "Nowy wpis");
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(PortalPush.CHANNEL, notification.getChannelId());
        assertEquals("privovan", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nowy wpis", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(Notification.VISIBILITY_PRIVATE, notification.visibility);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // One channel is created for the posted notification.
        assertEquals(1, notifications.getNotificationChannels().size());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PortalActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/posts/15", tap.getStringExtra(PortalPush.PATH));
    }

    @Test public void messagesWithoutPathOrNotificationOrPermissionAreDropped() {
        // Each is dropped for a different reason: a leading zero in the id, no path, no body, and
        // notifications switched off.
        receive("m1", "/posts/07", "x");
        receive("m2", null, "x");
        receive("m3", "/?section=friends", null);
        notifications.setNotificationsEnabled(false);
        receive("m4", "/?section=friends", "x");
        assertEquals(0, notifications.size());
    }

    @Test public void repeatedMessageIdReplacesItsNotification() {
        receive("m1", "/posts/1", "first");
        receive("m1", "/posts/2", "second");
        receive("m2", "/posts/2", "other");
        assertEquals(2, notifications.size());
        // The notification id is the message id's hash code, so a repeated id replaces its
        // notification; two null ids both stay, giving three.
        Notification replaced = notifications.getNotification("m1".hashCode());
        assertEquals("second", replaced.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/posts/2", shadowOf(replaced.contentIntent).getSavedIntent().getStringExtra(PortalPush.PATH));
        receive(null, "/posts/3", "a");
        receive(null, "/posts/3", "b");
        assertEquals(3, notifications.size());
    }

    @Test public void validPathTakesFriendsAndPostsOfOneToTenDigits() {
        for (String path : new String[] { "/?section=friends", "/posts/1", "/posts/1234567890" })
            assertTrue(path, PortalPush.validPath(path));
        for (String path : new String[] { null, "/posts/0", "/posts/07", "/posts/12345678901", "/posts/1/",
                "/?section=friends&x=1", "/?section=messages" })
            assertFalse(path, PortalPush.validPath(path));
    }
}
