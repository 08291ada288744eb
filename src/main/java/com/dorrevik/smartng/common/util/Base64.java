package com.dorrevik.smartng.common.util;

/**
 * Base64 decoding that, like android.util.Base64 with DEFAULT, skips characters outside the
 * alphabet such as line breaks.
 */
public class Base64 {
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
