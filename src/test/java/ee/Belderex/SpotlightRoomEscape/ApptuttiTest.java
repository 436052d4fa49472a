/*
 * Checks the Apptutti actions end to end. Each test sends JSON actions through a fresh Page, then
 * compares the messages the app sends back, or the log lines under the "Apptutti" tag, with what
 * is expected.
 */
package ee.Belderex.SpotlightRoomEscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.apptutti.sdk.ApptuttiSDK;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApptuttiTest {

    private final Page page = new Page();

    private boolean logged(String text) {
        // Matches a substring anywhere in the log so far, so the order between log lines is not
        // checked.
        return ShadowLog.getLogsForTag("Apptutti").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void quitFinishesTheActivity() {
        page.send("{\"action\":\"quit\"}");
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void privacyPolicyBannerAndInterstitialReachTheSdk() {
        page.send("{\"action\":\"apptuttiPrivacyPolicy\"}");
        page.send("{\"action\":\"showBanner\"}");
        page.send("{\"action\":\"showInter\"}");
        assertTrue(logged("privacy policy"));
        assertTrue(logged("Banner ad shown"));
        assertTrue(logged("Interstitial ad shown"));
    }

    @Test
    public void customerInfoAnswersWhatTheServiceHas() {
        // The first request runs with no contact set and must be answered with the failure; only
        // after it is the contact set.
        page.send("{\"action\":\"apptuttiCustomerInfo\"}");
        ApptuttiSDK.getInstance().setContactInformation("QQ 12345");
        try {
            page.send("{\"action\":\"apptuttiCustomerInfo\"}");
        } finally {
            // Reset in finally, since the SDK instance comes from a static accessor and a later
            // test would otherwise see this contact.
            ApptuttiSDK.getInstance().setContactInformation(null);
        }
        assertEquals(Arrays.asList("{\"action\":\"apptuttiCustomerInfoFailed\"}",
                "{\"action\":\"apptuttiCustomerInfoSuccess\",\"customerInfo\":\"QQ 12345\"}"), page.take());
    }

    @Test
    public void videoIsLoadedCompletedAndClosed() {
        page.controller.pause().resume();
        page.send("{\"action\":\"showVideo\"}");
        assertEquals(Arrays.asList("{\"action\":\"videoLoaded\"}", "{\"action\":\"videoComplete\"}",
                "{\"action\":\"videoClosed\"}"), page.take());
    }

    @Test
    public void billingAnswersInitProductsInventoryAndPurchases() {
        page.send("{\"action\":\"initBilling\"}");
        page.send("{\"action\":\"loadBillingProducts\",\"idList\":[\"hints\"]}");
        page.send("{\"action\":\"loadBillingInv\"}");
        assertEquals(Arrays.asList("{\"action\":\"billingInitSuccess\"}",
                "{\"action\":\"billingProductsSuccess\",\"data\":[]}",
                "{\"action\":\"billingInvSuccess\",\"data\":[]}"), page.take());

        page.send("{\"action\":\"billingBuy\",\"productId\":\"hints\"}");
        // With no payment completed, a pause and resume ends the purchase with a failure.
        page.controller.pause().resume();
        assertEquals(Collections.singletonList("{\"action\":\"billingConsumeFail\"}"), page.take());

        page.send("{\"action\":\"billingBuy\",\"productId\":\"hints\"}");
        // Completing the payment by order id yields the success answer, with no pause needed.
        ApptuttiSDK.getInstance().completePayment("order-1");
        assertEquals(Collections.singletonList("{\"action\":\"billingConsumeSuccess\"}"), page.take());
    }

    @Test
    public void purchaseBeforeTheSdkHasInitializedFails() {
        // create alone runs no posted task, so the SDK's answer to init is still pending.
        ActivityController<MainActivity> early = Robolectric.buildActivity(MainActivity.class).create();
        early.get().fromJS("{\"action\":\"billingBuy\",\"productId\":\"hints\"}");
        // Only now do the posted tasks run, and the purchase sent before them must still have been
        // answered with a failure.
        early.start().resume().visible();
        // Page is not used here because its constructor runs setup and idles, which would let init
        // finish before the purchase. The messages are read from the PageWebView shadow instead.
        PageWebView webView = Shadow.extract(early.get().findViewById(R.id.webView));
        assertEquals(Collections.singletonList("{\"action\":\"billingConsumeFail\"}"), webView.messages);
    }
}
