package com.dorrevik.smartng.common.util;

import java.lang.reflect.Field;
import java.net.InetAddress;

public class NetUtil {
    /** Empties the platform's cache of resolved host names, where the runtime keeps one in InetAddress.addressCache. */
    public static void clearDNSCache() {
        try {
            Field cache = InetAddress.class.getDeclaredField("addressCache");
            cache.setAccessible(true);
            Object addressCache = cache.get(null);
            addressCache.getClass().getMethod("clear").invoke(addressCache);
        } catch (Exception e) {
            // This runtime keeps no such cache.
        }
    }
}
