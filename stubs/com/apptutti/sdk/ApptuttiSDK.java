package com.apptutti.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Apptutti SDK. It shows no ads and takes no money: ads are logged, a rewarded
 * video plays as a test ad watched to its end (and fails to load from onPause until onResume),
 * and a payment stays pending until it fails. Only a test's own call, completePayment, pays it,
 * and setContactInformation gives the customer service an answer.
 */
public class ApptuttiSDK {
    private static final String TAG = "Apptutti";
    private static final ApptuttiSDK instance = new ApptuttiSDK();

    private final String userId = UUID.randomUUID().toString();
    private final Map<String, String> paidOrders = new HashMap<>();
    private Activity activity;
    private boolean adsEnabled = true;
    private boolean paused;
    private String contactInformation;
    private String pendingProductId;
    private IPayListener pendingListener;

    public static ApptuttiSDK getInstance() {
        return instance;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void onCreate() {
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Answers as an SDK that asks its server does: later, on the main looper. */
    public void init(Activity activity, final IInitListener listener) {
        this.activity = activity;
        post(() -> listener.onInitialized(new UserInfo(userId)));
    }

    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    public void bannerAd() {
        Log.d(TAG, adsEnabled ? "Banner ad shown." : "Ads are off: no banner ad.");
    }

    public void interstitialAd() {
        Log.d(TAG, adsEnabled ? "Interstitial ad shown." : "Ads are off: no interstitial ad.");
    }

    public void rewardedVideoAd(final IAdsListener listener) {
        if (!adsEnabled || paused) {
            post(listener::onAdsLoadError);
            return;
        }
        post(listener::onAdsLoaded);
        post(listener::onAdsComplete);
        post(listener::onAdsClose);
    }

    public boolean isSupport(String feature) {
        return "exit".equals(feature);
    }

    public void exit() {
        activity.finish();
    }

    public void PrivacyPolicy() {
        Log.d(TAG, "The privacy policy was asked for; the stand-in has no policy page.");
    }

    public void CSContactInformationAPI(ICSPhoneUiListener listener) {
        if (contactInformation == null) {
            listener.onFailed();
        } else {
            listener.onSucceed(contactInformation);
        }
    }

    /** For tests: the text that the customer service answers with. */
    public void setContactInformation(String contactInformation) {
        this.contactInformation = contactInformation;
    }

    /** Leaves the payment pending, as while the store's own screen is open. */
    public void pay(String productId, String userId, IPayListener listener) {
        pendingProductId = productId;
        pendingListener = listener;
    }

    public void onPayFailed(String reason) {
        IPayListener listener = pendingListener;
        pendingListener = null;
        if (listener != null) {
            listener.onPayFailed(reason);
        }
    }

    /** For tests: completes the pending payment as paid, under the given order id. */
    public void completePayment(String cpOrderId) {
        IPayListener listener = pendingListener;
        pendingListener = null;
        paidOrders.put(cpOrderId, pendingProductId);
        listener.onPaid(new PayResult(pendingProductId, cpOrderId));
    }

    public void consumePurchase(String productId, String cpOrderId, IConsumeListener listener) {
        if (productId.equals(paidOrders.get(cpOrderId))) {
            paidOrders.remove(cpOrderId);
            listener.onSuccess();
        } else {
            listener.onFailure(productId);
        }
    }
}
