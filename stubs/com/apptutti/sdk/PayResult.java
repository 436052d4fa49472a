package com.apptutti.sdk;

/** Stand-in for the Apptutti SDK: no ad network, no payment, just enough for the app to run. */
public class PayResult {
    private final String productId;
    private final String cpOrderId;

    PayResult(String productId, String cpOrderId) {
        this.productId = productId;
        this.cpOrderId = cpOrderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }
}
