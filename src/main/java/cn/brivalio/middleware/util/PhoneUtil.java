package cn.brivalio.middleware.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneUtil {
    private static final PhoneUtil instance = new PhoneUtil();

    public static PhoneUtil getInstance() {
        return instance;
    }

    /** The device id that the TelephonyManager reports (the IMEI on a phone). */
    public String getDeviceId(Context ctx) {
        return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }
}
