/*
 * Every loadUrl still reaches ShadowWebView first, and the branches that follow either keep a
 * bridge message for the tests to read or fake a download start.
 */
package ee.Belderex.SpotlightRoomEscape;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The WebView's part that Robolectric leaves out: it keeps each message that the app sends to the
 * page, and hands a .zip URL to the download listener, as a WebView does with a file it can't show.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

    /**
     * Bridge arguments in the order the app sent them; a test reads and clears them.
     */
    final List<String> messages = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Calling super first keeps ShadowWebView's record of the last loaded URL for every URL,
        // the captured ones included.
        super.loadUrl(url);
        if (url.startsWith("javascript:fromJava(")) {
            // Drops the prefix and the last character, the closing parenthesis:
            // javascript:fromJava(42) stores 42, with any quoting the app put around the argument
            // kept.
            messages.add(url.substring("javascript:fromJava(".length(), url.length() - 1));
        } else if (url.endsWith(".zip") && getDownloadListener() != null) {
            getDownloadListener().onDownloadStart(url, "", "", "application/zip", 0);
        }
    }
}
