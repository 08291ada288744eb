/*
 * Stand-in for the AppChina pay SDK (not available here): keeps the product id the app pays for.
 */
package com.appchina.pay.api.android;

import android.content.Context;

public class PayConnect {
    private static PayConnect instance;
    private String productId;

    public static PayConnect getInstance(Context ctx) {
        if (instance == null) instance = new PayConnect();
        return instance;
    }

    public void init(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
