/*
 * Drives PortalActivity under Robolectric and checks, through the shadow of its WebView, how it
 * loads the portal, routes links, opens the messaging app, asks for notification permission, posts
 * the push token, handles notification taps, history, file choosing, downloads and load errors.
 * Each test first launches the activity, sometimes after setting up notification or package state.
 * find then caches the activity, WebView and shadow in fields that every helper reads, so it must
 * run again after a recreate. The helpers feed built requests straight to the WebView's client and
 * read back the intents started and the dialogs shown.
 */
package pl.com.privovan.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
    /**
     * Ends in a slash, so tests append relative paths such as "messages/42" to it, and a plain
     * launch must load exactly this URL.
     */
    private static final String ROOT = "https://portal.example/";
    /**
     * Package of the messaging app; only conversationsAndInboxOpenExprez registers a launcher
     * entry for it, so every other test sees it as not installed.
     */
    private static final String EXPREZ = "pl.com.privovan.exprez";

    private ActivityController<PortalActivity> controller;
    private PortalActivity activity;
    private WebView web;
    private ShadowWebView shadow;

    /** Launches PortalActivity with the intent (null as the launcher does) and finds its WebView. */
    private void launch(Intent intent) {
        // setup() drives the activity through create, start and resume, so anything done on resume
        // has already happened when launch returns.
        controller = Robolectric.buildActivity(PortalActivity.class, intent).setup();
        find();
    }

    private void find() {
        activity = controller.get();
        // PortalStart.webView takes the first child of the content view's first child, the padded
        // root that holds the WebView.
        web = PortalStart.webView(activity);
        shadow = shadowOf(web);
    }

    /**
     * Sets what the shadow NotificationManager reports as the notifications switch; tests flip it
     * before launch when the resume path depends on it.
     */
    private static void notificationsEnabled(boolean enabled) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .setNotificationsEnabled(enabled);
    }

    /**
     * Only the URL and main-frame flag vary; every request is a GET with a gesture, no redirect
     * and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Whether the WebView's own client keeps the main-frame link out of the WebView. */
    private boolean routed(String url) {
        // True means the client dealt with the URL itself, by starting something, showing a dialog
        // or dropping it; false means the WebView loads it.
        return shadow.getWebViewClient().shouldOverrideUrlLoading(web, request(url, true));
    }

    private Intent started() {
        // Each call takes the next queued intent off the queue and returns null once none remain,
        // so assertNull(started()) proves nothing more was launched.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertViewed(String url) {
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posts, so the intent or load it causes is
        // visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void launchLoadsPortalInConfiguredFullScreenWebView() {
        launch(null);
        assertEquals(ROOT, shadow.getLastLoadedUrl());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getUserAgentString().endsWith(" PrivovanPortal/1"));
        ViewGroup root = (ViewGroup) web.getParent();
        // System bars give 1, 2, 3 and 0 for left, top, right and bottom, and the keyboard gives
        // 40 at the bottom; the expected padding 1, 2, 3, 40 shows the bottom follows the
        // keyboard.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 0))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 40)).build());
        assertEquals(List.of(1, 2, 3, 40),
                List.of(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
    }

    @Test public void linksLoadInsideGoOutsideOrAreDropped() {
        launch(null);
        // Upper-case host and the explicit default port 443 still count as the portal, so the link
        // stays in the WebView.
        assertFalse(routed("https://PORTAL.example:443/posts/1"));
        assertNull(started());
        // Each goes out as ACTION_VIEW: another host, mail and phone schemes, user info in the
        // authority, a non-default port, and a host that only begins with the portal's host.
        for (String url : new String[] { "https://other.example/a", "mailto:a@b.example", "tel:123",
                "https://user@portal.example/", "https://portal.example:8443/", "https://portal.example.other/" }) {
            assertTrue(url, routed(url));
            assertViewed(url);
        }
        assertTrue(routed("http://portal.example/"));
        assertTrue(routed("intent://portal.example/"));
        // A sub-frame request is left to the WebView even for a foreign host.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, request("https://other.example/", false)));
        // Still empty, which also shows the http and intent: links above were dropped without
        // starting anything.
        assertNull(started());
    }

    @Test public void conversationsAndInboxOpenExprez() {
        // Registered before launch so that the launcher query for the messaging package resolves
        // and the activity treats the app as installed.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = EXPREZ;
        info.activityInfo.name = EXPREZ + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(EXPREZ), info);
        launch(null);
        // A conversation id in the path is passed as a string extra with kind "direct";
        // communities/<id>/chat/ gives kind "community".
        assertTrue(routed(ROOT + "messages/42"));
        Intent direct = started();
        assertEquals(EXPREZ, direct.getComponent().getPackageName());
        assertEquals("direct", direct.getStringExtra("kind"));
        assertEquals("42", direct.getStringExtra("conversation_id"));
        assertTrue(routed(ROOT + "communities/7/chat/"));
        Intent community = started();
        assertEquals("community", community.getStringExtra("kind"));
        assertEquals("7", community.getStringExtra("conversation_id"));
        // The inbox forms set portal_inbox instead of naming a conversation.
        for (String inbox : new String[] { "messages", "messages/", "?section=messages" }) {
            assertTrue(inbox, routed(ROOT + inbox));
            assertTrue(inbox, started().getBooleanExtra("portal_inbox", false));
        }
        // An 11-digit id, a community page without chat, and the messages section on a path other
        // than the root all stay in the WebView.
        for (String page : new String[] { "messages/12345678901", "communities/7", "posts?section=messages" })
            assertFalse(page, routed(ROOT + page));
        assertNull(started());
        // Links outside the portal go out before the enable-push path is looked at.
        notificationsEnabled(false);
        assertTrue(routed("https://other.example/mobile/push/enable"));
        assertViewed("https://other.example/mobile/push/enable");
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test public void missingExprezOffersDownloadOrBrowser() {
        launch(null);
        // Without the app installed, routing shows a dialog instead of starting anything.
        assertTrue(routed(ROOT + "messages/5"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Anuluj", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Pobierz", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The download button opens the portal's api/v1/android page.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertViewed(ROOT + "api/v1/android");
        // The click closed the first dialog, so routing again brings up a fresh one; the return
        // value is not needed here.
        routed(ROOT + "messages/5");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Otwórz w przeglądarce", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The browser button opens the original conversation link outside the app.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertViewed(ROOT + "messages/5");
    }

    @Test public void enablingNotificationsAsksOnceThenOpensSettings() {
        notificationsEnabled(false);
        launch(null);
        assertTrue(routed(ROOT + "mobile/push/enable"));
        // First tap on the enable link asks for POST_NOTIFICATIONS with request code 612; the
        // request also appears as a started intent with the system request-permissions action,
        // which started() takes off the queue.
        assertEquals(612, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(List.of(android.Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().getAction());
        // A second tap with notifications still off opens the app's notification settings instead
        // of asking again.
        assertTrue(routed(ROOT + "mobile/push/enable"));
        Intent settings = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test public void tokenIsPostedOnResumeAndFinishedPortalPagesWhileNotificationsAreOn() {
        notificationsEnabled(false);
        launch(null);
        // With notifications off, launching evaluates no script.
        assertNull(shadow.getLastEvaluatedJavascript());
        notificationsEnabled(true);
        // Turning notifications on does not post by itself, and a finished page on another host
        // evaluates nothing.
        shadow.getWebViewClient().onPageFinished(web, "https://other.example/");
        assertNull(shadow.getLastEvaluatedJavascript());
        // Resuming with notifications on posts the token.
        controller.pause().resume();
        String[] token = new String[1];
        // The Task here calls its listener at once and the token is fixed for the process, so
        // token[0] holds the value the activity posted.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(activity, value -> token[0] = value);
        String script = shadow.getLastEvaluatedJavascript();
        assertTrue(script.contains("token:" + JSONObject.quote(token[0])));
        // An empty script resets the last evaluated value to "", so a later match proves a new
        // evaluation happened.
        web.evaluateJavascript("", null);
        shadow.getWebViewClient().onPageFinished(web, ROOT + "posts/1");
        assertEquals(script, shadow.getLastEvaluatedJavascript());
        // Only a result for 612, the notification request code, posts the token again; 611, the
        // file chooser's code, leaves "" in place.
        for (int code : new int[] { 611, 612 }) {
            web.evaluateJavascript("", null);
            activity.onRequestPermissionsResult(code, new String[0], new int[0]);
            assertEquals(code == 612 ? script : "", shadow.getLastEvaluatedJavascript());
        }
        web.evaluateJavascript("", null);
        // With notifications on, the enable link only posts the token again, without requesting
        // permission or starting anything.
        assertTrue(routed(ROOT + "mobile/push/enable"));
        assertEquals(script, shadow.getLastEvaluatedJavascript());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(started());
    }

    @Test public void notificationTapLoadsItsPathOnceAndOnNewIntent() {
        // The leading slash is dropped and the path loaded under ROOT; the extra is then removed
        // from the intent.
        launch(new Intent().putExtra(PortalPush.PATH, "/posts/15"));
        assertEquals(ROOT + "posts/15", shadow.getLastLoadedUrl());
        assertFalse(activity.getIntent().hasExtra(PortalPush.PATH));
        controller.newIntent(new Intent().putExtra(PortalPush.PATH, "/?section=friends"));
        assertEquals(ROOT + "?section=friends", shadow.getLastLoadedUrl());
        // /posts/0 fails PortalPush.validPath and the second intent has no path, so neither
        // changes the loaded URL.
        controller.newIntent(new Intent().putExtra(PortalPush.PATH, "/posts/0"));
        controller.newIntent(new Intent());
        assertEquals(ROOT + "?section=friends", shadow.getLastLoadedUrl());
    }

    @Test public void historyIsRestoredOnRecreateAndBackWalksIt() {
        launch(new Intent().putExtra(PortalPush.PATH, "/posts/15"));
        // After recreate the new WebView's last loaded URL is the newest history entry rather than
        // the launch path.
        shadow.pushEntryToHistory(ROOT + "posts/16");
        controller.recreate();
        find();
        assertEquals(ROOT + "posts/16", shadow.getLastLoadedUrl());
        shadow.setCanGoBack(true);
        // Back goes back in the WebView while it can, and finishes the activity once it cannot.
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static WebChromeClient.FileChooserParams picker() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { "*/*" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // Asks for any file type through ACTION_GET_CONTENT.
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    @Test public void fileChooserStartsPickerAndAnswersEveryPendingCallback() {
        launch(null);
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        List<Uri[]> third = new ArrayList<>();
        // With checkActivities on, starting an intent that nothing resolves fails, so the callback
        // is answered with null once and a toast is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadow.getWebChromeClient().onShowFileChooser(web, first::add, picker()));
        assertEquals(Collections.singletonList(null), first);
        assertEquals("Brak aplikacji do wyboru plików.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Now the picker starts for result with code 611 and the callback is left waiting.
        assertTrue(shadow.getWebChromeClient().onShowFileChooser(web, second::add, picker()));
        assertEquals(611, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(second.isEmpty());
        // A new chooser while one is waiting answers the older callback with null and keeps the
        // new one waiting.
        shadow.getWebChromeClient().onShowFileChooser(web, third::add, picker());
        assertEquals(Collections.singletonList(null), second);
        // A result with another request code leaves the waiting callback alone.
        activity.onActivityResult(612, android.app.Activity.RESULT_OK, new Intent());
        assertTrue(third.isEmpty());
        // Destroying the activity answers the waiting callback with null, while first was called
        // exactly once.
        controller.destroy();
        assertEquals(Collections.singletonList(null), third);
        assertEquals(1, first.size());
    }

    @Test public void portalDownloadsGoToDownloadManagerOthersOutside() {
        launch(null);
        String url = ROOT + "files/3";
        // The cookie stored for the URL is sent with the download along with the given user agent.
        CookieManager.getInstance().setCookie(url, "session=abc");
        // The Content-Disposition name is cleaned: '#' and '+' become '_' while the Polish letter
        // is kept, and that name is both the title and the file under Download.
        shadow.getDownloadListener().onDownloadStart(url, "Agent/1",
                "attachment; filename=\"raport #1+ż.pdf\"", "application/pdf", 10);
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals("raport _1_ż.pdf", request.getTitle().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        assertTrue(request.getDestination().toString().endsWith("/Download/raport _1_ż.pdf"));
        assertEquals(List.of(Pair.create("User-Agent", "Agent/1"), Pair.create("Cookie", "session=abc")),
                request.getRequestHeaders());
        // The name is 6 + 116 + 4 = 126 characters, and the title keeps its last 120, that is 116
        // b's and ".pdf"; a null MIME type stays null.
        shadow.getDownloadListener().onDownloadStart(ROOT + "f", "Agent/1",
                "attachment; filename=\"" + "a".repeat(6) + "b".repeat(116) + ".pdf\"", null, 10);
        // A download from another host is opened outside, so only two requests reach the
        // DownloadManager.
        shadow.getDownloadListener().onDownloadStart("https://cdn.example/f.pdf", "Agent/1", null, "application/pdf", 1);
        assertViewed("https://cdn.example/f.pdf");
        assertEquals(2, manager.getRequestCount());
        assertEquals("b".repeat(116) + ".pdf", shadowOf(manager.getRequest(1)).getTitle().toString());
        assertNull(shadowOf(manager.getRequest(1)).getMimeType());
    }

    @Test public void onlyFailedPortalPagesOfferRetryOfThatUrl() {
        launch(null);
        // A sub-frame error on the portal and a main-frame error elsewhere both show nothing; only
        // main-frame portal errors do.
        shadow.getWebViewClient().onReceivedError(web, request(ROOT + "frame", false), null);
        shadow.getWebViewClient().onReceivedError(web, request("https://other.example/", true), null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadow.getWebViewClient().onReceivedError(web, request(ROOT + "posts/2", true), null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nie można wczytać privovan", shadowOf(dialog).getTitle().toString());
        assertEquals("Spróbuj ponownie", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Retry loads the URL that failed.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ROOT + "posts/2", shadow.getLastLoadedUrl());
    }
}
