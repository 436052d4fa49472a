package com.apptutti.sdk;

/** Stand-in for the Apptutti SDK: no ad network, no payment, just enough for the app to run. */
public interface IAdsListener {
    void onAdsLoaded();
    void onAdsComplete();
    void onAdsLoadError();
    void onAdsClose();
}
