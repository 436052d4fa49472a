/*
 * Covers MainActivity's own handling of page messages through Page: the bridge and start page,
 * malformed messages, link opening, the back button and sharing. Each test checks the page
 * messages, the started intents, or the WebView's last loaded URL.
 */
package ee.Belderex.SpotlightRoomEscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Page page = new Page();
    private final ShadowActivity shadowActivity = shadowOf(page.activity);

    @Test
    public void startGivesThePageItsBridge() {
        // The activity itself is the object exposed to the page as jsBridge, and the start page is
        // loaded from the bundled assets.
        assertSame(page.activity, shadowOf(page.webView).getJavascriptInterface("jsBridge"));
        assertEquals("file:android_asset/index.html", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void fromJSIgnoresWhatIsNoAction() {
        // Neither invalid JSON nor JSON without an action may yield a message or start an
        // activity.
        page.send("not json");
        page.send("{\"url\":\"https://example.com\"}");
        assertEquals(Collections.emptyList(), page.take());
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void openLinkStartsMarketAndWebLinksAndLoadsTheRest() {
        // market: and https: links leave the app through ACTION_VIEW, while an asset link is
        // loaded in the WebView instead.
        for (String url : new String[] { "market://details?id=x", "https://example.com/" }) {
            page.send("{\"action\":\"openLink\",\"url\":\"" + url + "\"}");
            Intent intent = shadowActivity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        page.send("{\"action\":\"openLink\",\"url\":\"file:///android_asset/credits.html\"}");
        assertNull(shadowActivity.getNextStartedActivity());
        assertEquals("file:///android_asset/credits.html", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void backButtonTellsThePage() {
        page.activity.onBackPressed();
        assertEquals(Collections.singletonList("{\"action\":\"backPressed\"}"), page.take());
    }

    @Test
    public void shareOpensAChooserWithOrWithoutALink() {
        for (String text : new String[] { "https://example.com/game", null }) {
            // With no link the shared text is null. Either way the send intent is wrapped in a
            // chooser, and nothing goes back to the page.
            page.send(text == null ? "{\"action\":\"share\"}"
                    : "{\"action\":\"share\",\"link\":\"" + text + "\"}");
            Intent chooser = shadowActivity.getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        }
        assertTrue(page.take().isEmpty());
    }
}
