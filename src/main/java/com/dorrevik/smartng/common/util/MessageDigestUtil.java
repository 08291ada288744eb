package com.dorrevik.smartng.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MessageDigestUtil {
    /** The MD5 of the text's UTF-8 bytes, as lower-case hex. */
    public static String getMD5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
