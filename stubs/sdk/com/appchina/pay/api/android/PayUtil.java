/*
 * Stand-in for the AppChina pay SDK (not available here): the pay result's signature, an MD5
 * over the order number and the product id that PayConnect was given.
 */
package com.appchina.pay.api.android;

import android.content.Context;
import java.security.MessageDigest;

public class PayUtil {
    public static String sign(String exOrderNo, Context ctx) throws Exception {
        StringBuilder hex = new StringBuilder();
        byte[] digest = MessageDigest.getInstance("MD5").digest((exOrderNo + "&" + PayConnect.getInstance(ctx).getProductId()).getBytes("utf-8"));
        for (byte b : digest) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    public static boolean isLegalSign(String signValue, String exOrderNo, Context ctx) {
        try {
            return signValue != null && signValue.equals(sign(exOrderNo, ctx));
        } catch (Exception e) {
            return false;
        }
    }
}
