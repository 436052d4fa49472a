/*
 * Binds the ad hooks to the ApptuttiSDK singleton. init calls the SDK's onCreate before init, and
 * pause and resume are forwarded after the base handlers run. Banners and interstitials are
 * requested without listeners, so only rewarded video reports events back to JS, through the
 * inherited video methods.
 */
package ee.Belderex.SpotlightRoomEscape.services.ads;

import android.app.Activity;
import android.util.Log;

import com.apptutti.sdk.ApptuttiSDK;
import com.apptutti.sdk.IAdsListener;
import com.apptutti.sdk.IInitListener;
import com.apptutti.sdk.UserInfo;

import ee.Belderex.SpotlightRoomEscape.IJSBridge;

public class ApptuttiAds extends AbstractAds {

    /**
     * Set only from the init success callback, so it stays null if initialization fails or has not
     * finished yet.
     */
    private UserInfo userInfo;

    public ApptuttiAds(final Activity act, final IJSBridge jsb) {
        super(act, jsb);
    }

    private void updateUserInfo(final UserInfo info) {
        userInfo = info;
    }

    @Override
    public Boolean backPressAllowed() {
        // Returns true whatever the ad state.
        return true;
    }

    @Override
    protected void init() {
        super.init();

        ApptuttiSDK.getInstance().onCreate();
        ApptuttiSDK.getInstance().init(activity, new IInitListener() {
            @Override
            public void onInitialized(UserInfo info) {
                Log.d("Apptutti", "Initialized.");
                updateUserInfo(info);
            }

            @Override
            public void onInitializeFailed(String info) {
                Log.d("Apptutti", "Not Initialized.");
                // When initialization fails, ads are switched off in the SDK, no event is sent to
                // JS and userInfo stays null.
                ApptuttiSDK.getInstance().setAdsEnabled(false);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        ApptuttiSDK.getInstance().onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ApptuttiSDK.getInstance().onResume();
    }

    @Override
    protected void showBanner(final boolean show) {
        // A hide request (show false) does nothing here, so a banner that is already shown stays
        // visible.
        if (show) {
            Log.d("Apptutti", "The banner was loaded.");
            ApptuttiSDK.getInstance().bannerAd();
        }
    }

    @Override
    protected void showInter() {
        // The request carries no listener, so this class never sends interLoaded, interFailed or
        // interClosed.
        Log.d("Apptutti", "The interstitial was loaded.");
        ApptuttiSDK.getInstance().interstitialAd();
    }

    @Override
    protected void showVideo() {
        // Each call registers a new listener whose four callbacks map one to one onto the
        // videoComplete, videoLoaded, videoFailed and videoClosed messages.
        ApptuttiSDK.getInstance().rewardedVideoAd(new IAdsListener() {
            @Override
            public void onAdsComplete() {
                Log.d("Apptutti", "The video ad was completed.");
                videoComplete();
            }

            @Override
            public void onAdsLoaded() {
                Log.d("Apptutti", "The video ad was loaded.");
                videoLoaded();
            }

            public void onAdsLoadError() {
                Log.d("Apptutti", "The video ad was not loaded.");
                videoFailed();
            }

            public void onAdsClose() {
                Log.d("Apptutti", "The video ad was closed.");
                videoClosed();
            }
        });
    }
}
