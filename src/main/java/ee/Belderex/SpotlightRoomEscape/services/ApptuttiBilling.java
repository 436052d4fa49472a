/*
 * Connects the shared billing flow of AbstractBilling to the Apptutti SDK. init starts the SDK and
 * stores the user info its callback provides. billingBuy pays for a SKU, then consumes the
 * purchase and reports the outcome through consumeSuccess or consumeFail. Connection, inventory
 * and product lookups succeed at once with empty results. hasInit and paymentInProgress together
 * make failure callbacks report at most once per purchase, and only after a successful init.
 */
package ee.Belderex.SpotlightRoomEscape.services;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.apptutti.sdk.ApptuttiSDK;
import com.apptutti.sdk.IConsumeListener;
import com.apptutti.sdk.IInitListener;
import com.apptutti.sdk.IPayListener;
import com.apptutti.sdk.PayResult;
import com.apptutti.sdk.UserInfo;

import ee.Belderex.SpotlightRoomEscape.IJSBridge;
import ee.Belderex.SpotlightRoomEscape.services.billing.AbstractBilling;

import org.json.JSONArray;

public class ApptuttiBilling extends AbstractBilling {
    /**
     * Set only by a successful SDK init; failure callbacks are ignored while it is false.
     */
    private boolean hasInit = false;
    /**
     * True from the start of pay until a result is reported; clearing it before consumeFail stops
     * a later failure callback or onResume from reporting the same purchase twice.
     */
    private boolean paymentInProgress = false;
    private UserInfo userInfo;


    public ApptuttiBilling(Activity activity, IJSBridge jsBridge) {
        super(activity, jsBridge);
    }


    /** Private methods **/

    private void updateUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /** Override methods **/

    @Override
    protected void billingBuy(String sku) {
        // userInfo is null until init succeeds, so a buy before that, or after a failed init,
        // fails at once.
        if (userInfo == null) {
            consumeFail();
            return;
        }
        paymentInProgress = true;
        ApptuttiSDK.getInstance().pay(sku, userInfo.getUserId(), new IPayListener() {
            @Override
            public void onPaid(PayResult payResult) {
                // A paid purchase is consumed immediately; success is reported only after
                // consumption succeeds.
                ApptuttiSDK.getInstance().consumePurchase(payResult.getProductId(), payResult.getCpOrderId(), new IConsumeListener() {
                    @Override
                    public void onFailure(String s) {
                        if (hasInit && paymentInProgress) {
                            Log.d("Apptutti", "Consume failed for " + s);
                            paymentInProgress = false;
                            consumeFail();
                        }
                    }

                    @Override
                    public void onSuccess() {
                        // Unlike the failure paths, success is reported without checking the
                        // flags.
                        Log.d("Apptutti", "Consume success");
                        paymentInProgress = false;
                        consumeSuccess();
                    }
                });
            }

            @Override
            public void onPayFailed(String s) {
                if (hasInit && paymentInProgress) {
                    Log.d("Apptutti", "Payment failed: " + s);
                    paymentInProgress = false;
                    consumeFail();
                }
            }
        });
    }

    @Override
    protected void billingConsume(String sku) {
    }

    @Override
    protected void connect() {
        connectionSuccess();
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees the result first, then the SDK.
        super.handleActivityResult(requestCode, resultCode, data);
        ApptuttiSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void init() {
        super.init();

        ApptuttiSDK.getInstance().onCreate();
        ApptuttiSDK.getInstance().init(activity, new IInitListener() {
            @Override
            public void onInitializeFailed(String s) {
                Log.d("Apptutti", "Not Initialized.");
                // After a failed init, ads are turned off and hasInit stays false, so every later
                // buy fails immediately.
                ApptuttiSDK.getInstance().setAdsEnabled(false);
            }

            @Override
            public void onInitialized(UserInfo userInfo) {
                Log.d("Apptutti", "Initialized.");
                hasInit = true;
                updateUserInfo(userInfo);
            }
        });
    }

    @Override
    protected void loadBillingInv() {
        // Inventory and products always come back empty.
        billingInvSuccess(new JSONArray());
    }

    @Override
    protected void loadBillingProducts(JSONArray skus) {
        billingProductsSuccess(new JSONArray());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning to the activity while a payment is still flagged calls the SDK's onPayFailed
        // with a back-button reason.
        if (hasInit && paymentInProgress) {
            ApptuttiSDK.getInstance().onPayFailed("Back button clicked");
        }
    }

}
