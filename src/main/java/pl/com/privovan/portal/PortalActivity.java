/*
 * Hosts the web portal in a full-screen WebView and routes whatever it should not show itself.
 * Main-frame navigations pass through navigate, which keeps portal pages in the WebView, hands
 * conversation and inbox links to the EXPREZ app and sends other links to outside apps. Downloads
 * and file pickers are bridged to system services, and the files field holds the single pending
 * file-chooser callback between onShowFileChooser and onActivityResult. Notification taps arrive
 * as intent extras set by PortalPush, and syncNotifications registers the push token whenever a
 * portal page finishes loading or the activity resumes.
 */
package pl.com.privovan.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class PortalActivity extends Activity {
    /**
     * ROOT ends in a slash, which openNotification relies on when appending a path and
     * syncNotifications trims to get the page origin.
     */
    private static final String ROOT = "https://portal.example/";
    private static final String EXPREZ = "pl.com.privovan.exprez";
    private static final int FILE_REQUEST = 611;
    private static final int PUSH_REQUEST = 612;
    /**
     * Matches a whole path of the form /messages/ID or /communities/ID/chat, each with an optional
     * trailing slash and an ID of one to ten digits; group 1 holds a direct conversation ID and
     * group 2 a community ID.
     */
    private static final Pattern CONVERSATION =
            Pattern.compile("/(?:messages/([0-9]{1,10})|communities/([0-9]{1,10})/chat)/?");

    private WebView web;
    /**
     * Pending file-chooser callback, non-null only while a chooser started with FILE_REQUEST is
     * open; every callback stored here is answered, with a result or null, before it is dropped.
     */
    private ValueCallback<Uri[]> files;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(246, 247, 249));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Pads the root by the system bar, display cutout and keyboard insets so the WebView is
        // never drawn under them; the older getters cover releases before R, and the insets are
        // returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets value = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(value.left, value.top, value.right, value.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings settings = web.getSettings();
        // Page scripts and DOM storage are enabled, while file URLs and plain HTTP subresources on
        // HTTPS pages are refused.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends a marker to the default user agent; the agent string handed to downloadFile is
        // later sent as the download's User-Agent.
        settings.setUserAgentString(settings.getUserAgentString() + " PrivovanPortal/1");
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only main-frame navigations are routed; returning true stops the WebView from
                // loading the URL, so anything navigate handles never loads here, while subframe
                // loads always proceed.
                return request.isForMainFrame() && navigate(request.getUrl());
            }

            @Override public void onPageFinished(WebView view, String url) {
                // Registration is retried on every finished portal page, including the first one
                // after leaving /login.
                if (internal(Uri.parse(url))) syncNotifications();
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed main-frame load of a portal URL offers a retry; subresource and
                // external failures are left to the page.
                if (request.isForMainFrame() && internal(request.getUrl())) showRetry(request.getUrl());
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> value,
                                                       FileChooserParams params) {
                // A chooser opened while another is pending first answers the old callback with
                // null, so it is not silently replaced.
                if (files != null) files.onReceiveValue(null);
                files = value;
                try {
                    startActivityForResult(params.createIntent(), FILE_REQUEST);
                } catch (ActivityNotFoundException error) {
                    // With no app to pick files, the callback is answered with null at once and
                    // cleared; returning true still tells the WebView the request was handled.
                    files.onReceiveValue(null);
                    files = null;
                    Toast.makeText(PortalActivity.this, "Brak aplikacji do wyboru plików.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        web.setDownloadListener(this::downloadFile);
        PortalPush.configure(this);
        // A notification path takes precedence over saved history; only without one is saved
        // WebView state restored, and ROOT loads only if that also fails.
        if (openNotification(getIntent())) return;
        if (state != null && web.restoreState(state) != null) return;
        web.loadUrl(ROOT);
    }

    /**
     * Returns true when the intent carries a whitelisted path and it was loaded. The extra is
     * removed so a recreated activity, which gets the same intent back, restores its history
     * instead of jumping there again. Example: /posts/15 becomes ROOT plus posts/15, with the
     * leading slash dropped because ROOT already ends in one.
     */
    private boolean openNotification(Intent intent) {
        String path = intent == null ? null : intent.getStringExtra(PortalPush.PATH);
        if (!PortalPush.validPath(path)) return false;
        intent.removeExtra(PortalPush.PATH);
        web.loadUrl(ROOT + path.substring(1));
        return true;
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification tap reaching a running activity loads its path in the current WebView; an
        // invalid or missing path leaves the page as it is.
        openNotification(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        syncNotifications();
    }

    /**
     * Reached when the page navigates to /mobile/push/enable. If notifications are already on it
     * only syncs; on Android 13 and later it asks for POST_NOTIFICATIONS once, remembered in the
     * activity's preferences; otherwise, or after that one request, it opens the app's
     * notification settings.
     */
    private void enableNotifications() {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        if (notifications.areNotificationsEnabled()) {
            syncNotifications();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !getPreferences(MODE_PRIVATE).getBoolean("asked_for_push", false)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("asked_for_push", true).apply();
            requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, PUSH_REQUEST);
            return;
        }
        startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName()));
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Syncs whatever the user chose, since syncNotifications itself checks whether
        // notifications ended up enabled.
        if (code == PUSH_REQUEST) syncNotifications();
    }

    private void syncNotifications() {
        // Runs only while a portal page is shown and notifications are enabled; the null check
        // covers calls before the WebView exists.
        if (web == null || web.getUrl() == null || !internal(Uri.parse(web.getUrl()))
                || !getSystemService(NotificationManager.class).areNotificationsEnabled()) return;
        // Registers the push token with the logged-in portal session from inside the page.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this, token -> {
            // The listener is bound to this activity, and the finishing check skips the script
            // once the WebView is being torn down.
            if (isFinishing() || isDestroyed()) return;
            // The script stops unless the page origin equals ROOT without its trailing slash and
            // the page is not /login. It fetches a CSRF value from /mobile/push/session, where
            // redirect 'error' makes any redirect reject instead of being followed, then posts the
            // token, which JSONObject.quote turns into a quoted string literal; the final catch
            // drops every failure.
            web.evaluateJavascript("(async()=>{if(location.origin!=='" + ROOT.substring(0, ROOT.length() - 1)
                    + "'||location.pathname==='/login')return;"
                    + "const response=await fetch('/mobile/push/session',{redirect:'error'});if(!response.ok)return;"
                    + "const {csrf}=await response.json();"
                    + "await fetch('/mobile/push/device',{method:'POST',body:new URLSearchParams({csrf,token:"
                    + JSONObject.quote(token) + "})});"
                    + "})().catch(()=>{});", null);
        });
    }

    private static boolean internal(Uri uri) {
        return "https".equals(uri.getScheme()) && "portal.example".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Returns true when the URL was handled here and must not load in the WebView. Checks run in
     * order: non-portal URLs go out, then the enable-push path, then single conversations, then
     * the inbox. Example: /communities/7/chat opens a community conversation with id 7, while
     * /messages/12345678901 matches neither pattern and loads in the WebView.
     */
    private boolean navigate(Uri uri) {
        if (!internal(uri)) {
            external(uri);
            return true;
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        if ("/mobile/push/enable".equals(path)) {
            enableNotifications();
            return true;
        }
        Matcher matcher = CONVERSATION.matcher(path);
        if (matcher.matches()) {
            boolean community = matcher.group(2) != null;
            openExprez(uri, community ? "community" : "direct", matcher.group(community ? 2 : 1));
            return true;
        }
        // Because && binds tighter than ||, the section=messages check applies only to the root
        // path.
        if ("/messages".equals(path)
                || "/messages/".equals(path)
                || "/".equals(path) && "messages".equals(uri.getQueryParameter("section"))) {
            openExprez(uri, null, null);
            return true;
        }
        return false;
    }

    /**
     * A null id means the inbox; otherwise kind and conversation_id are passed as extras. If the
     * EXPREZ app has no launch intent or cannot be started, a dialog offers its download page
     * under ROOT or the original URL in an outside app.
     */
    private void openExprez(Uri uri, String kind, String id) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(EXPREZ);
        if (intent != null) {
            if (id == null) intent.putExtra("portal_inbox", true);
            else intent.putExtra("kind", kind).putExtra("conversation_id", id);
            try {
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        new AlertDialog.Builder(this)
                .setTitle("Wiadomości w privovan exprez")
                .setMessage("Zainstaluj komunikator, aby otwierać rozmowy w aplikacji.")
                .setPositiveButton("Pobierz", (dialog, button) ->
                        external(Uri.parse(ROOT + "api/v1/android")))
                .setNeutralButton("Otwórz w przeglądarce", (dialog, button) -> external(uri))
                .setNegativeButton("Anuluj", null)
                .show();
    }

    private void external(Uri uri) {
        // Only https, mailto and tel links leave the app; any other scheme, like a missing
        // handler, is ignored without feedback.
        if (!"https".equals(uri.getScheme()) && !"mailto".equals(uri.getScheme())
                && !"tel".equals(uri.getScheme())) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private void downloadFile(String url, String agent, String disposition, String mime, long length) {
        Uri uri = Uri.parse(url);
        // Non-portal downloads go to an outside app rather than the download manager, so session
        // cookies are only ever attached to portal URLs.
        if (!internal(uri)) {
            external(uri);
            return;
        }
        // Anything other than letters, digits, dot, underscore, space and hyphen becomes an
        // underscore, and over-long names keep their last 120 characters so the extension
        // survives; a 130-character name loses its first 10.
        String name = URLUtil.guessFileName(url, disposition, mime).replaceAll("[^\\p{L}\\p{N}._ -]", "_");
        if (name.length() > 120) name = name.substring(name.length() - 120);
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .addRequestHeader("User-Agent", agent);
        // Copies the WebView's cookies for this URL so the download is made with the page's
        // session.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) request.addRequestHeader("Cookie", cookie);
        if (mime != null) request.setMimeType(mime);
        // From Q the file goes to the shared Downloads folder; earlier releases use the app's own
        // external Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        else request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name);
        try {
            getSystemService(DownloadManager.class).enqueue(request);
        } catch (RuntimeException error) {
            Toast.makeText(this, "Nie udało się rozpocząć pobierania.", Toast.LENGTH_SHORT).show();
        }
    }

    private void showRetry(Uri uri) {
        // No dialog is shown over a finishing activity; the retry button reloads the exact URL
        // that failed.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("Nie można wczytać privovan")
                .setMessage("Sprawdź połączenie z internetem.")
                .setPositiveButton("Spróbuj ponownie", (dialog, button) -> web.loadUrl(uri.toString()))
                .setNegativeButton("Zamknij", null)
                .show();
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Results for other request codes, or arriving after the callback was answered, are
        // ignored. The field is cleared before answering so that clearing it afterwards cannot
        // wipe a chooser opened meanwhile; parseResult gives null for a cancelled pick.
        if (code != FILE_REQUEST || files == null) return;
        ValueCallback<Uri[]> callback = files;
        files = null;
        callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Writes WebView history into the bundle that onCreate later passes to restoreState.
        web.saveState(state);
        super.onSaveInstanceState(state);
    }

    @Override public void onBackPressed() {
        // Back walks WebView history first and leaves the activity only from its first page.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // A chooser still open at destruction is answered with null before the WebView is
        // destroyed.
        if (files != null) files.onReceiveValue(null);
        web.destroy();
        super.onDestroy();
    }
}
