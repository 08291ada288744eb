/*
 * Stand-in for the AppChina pay SDK (not available here): the pay request's parameters, written
 * as a query string that PayProxyActivity reads back.
 */
package com.appchina.pay.api.android;

import android.content.Context;
import android.net.Uri;

public class PayRequest {
    private final Uri.Builder params = new Uri.Builder();

    public PayRequest(Context ctx) {
    }

    public void addParam(String name, Object value) {
        params.appendQueryParameter(name, String.valueOf(value));
    }

    @Override
    public String toString() {
        return params.build().getEncodedQuery();
    }
}
