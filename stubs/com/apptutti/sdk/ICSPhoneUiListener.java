package com.apptutti.sdk;

/** Stand-in for the Apptutti SDK: no ad network, no payment, just enough for the app to run. */
public interface ICSPhoneUiListener {
    void onSucceed(String contactInformation);
    void onFailed();
}
