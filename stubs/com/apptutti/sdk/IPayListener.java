package com.apptutti.sdk;

/** Stand-in for the Apptutti SDK: no ad network, no payment, just enough for the app to run. */
public interface IPayListener {
    void onPaid(PayResult payResult);
    void onPayFailed(String reason);
}
