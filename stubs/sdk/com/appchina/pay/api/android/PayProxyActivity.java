/*
 * Stand-in for the AppChina pay SDK's pay screen (not available here). It answers unpaid: it
 * finishes with RESULT_CANCELED. Only a test may set paid, and then it answers RESULT_OK with the
 * signature of the order number that the pay request carried (up to its "!").
 */
package com.appchina.pay.api.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class PayProxyActivity extends Activity {
    static boolean paid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!paid) {
            setResult(RESULT_CANCELED);
        } else {
            String exOrderNo = Uri.parse("?" + getIntent().getStringExtra("pay_url")).getQueryParameter("exOrderNo");
            try {
                setResult(RESULT_OK, new Intent().putExtra("signvalue", PayUtil.sign(exOrderNo.split("!")[0], this)));
            } catch (Exception e) {
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }
}
