/*
 * The start: does the launcher's part under Robolectric, which stands in for Android here. Run by
 * name with mvn -q test -Dtest=PortalStart; it prints the URL that the WebView loaded and the
 * script that it evaluated to register the push token.
 */
package pl.com.privovan.portal;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PortalStart {
    @Test public void start() {
        ShadowWebView web = shadowOf(webView(Robolectric.buildActivity(PortalActivity.class).setup().get()));
        System.out.println(web.getLastLoadedUrl());
        System.out.println(web.getLastEvaluatedJavascript());
    }

    /** The WebView that PortalActivity puts inside its padded root. */
    static WebView webView(PortalActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }
}
