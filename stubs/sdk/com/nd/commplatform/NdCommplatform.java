/*
 * Stand-in for the 91 platform SDK (not available here). Login signs in a plain user at once;
 * pay never pays (it answers an error code); the update check reports no update, unless a test
 * sets another result; the platform's own screens are not shown.
 */
package com.nd.commplatform;

import android.content.Context;
import com.nd.commplatform.entry.NdAppInfo;

public class NdCommplatform {
    public static final int PAY_NOT_PAID = -1;
    private static final NdCommplatform instance = new NdCommplatform();
    public static int updateResult = 0;
    private NdAppInfo appInfo;
    private String loginUin;
    private int orientation;

    public static NdCommplatform getInstance() {
        return instance;
    }

    public void initial(int flag, NdAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void ndSetScreenOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void ndLogin(Context ctx, NdMiscCallbackListener.OnLoginProcessListener listener) {
        loginUin = "91user";
        listener.finishLoginProcess(0);
    }

    public int ndLogout(int flag, Context ctx) {
        loginUin = null;
        return 0;
    }

    public String getLoginUin() { return loginUin; }
    public String getSessionId() { return loginUin == null ? null : "session-" + loginUin; }
    public String getLoginNickName() { return loginUin; }

    public int ndEnterAppCenter(int flag, Context ctx) { return 0; }
    public int ndEnterAppBBS(Context ctx, int flag) { return 0; }
    public int ndEnterPlatform(int flag, Context ctx) { return 0; }

    public int ndUniPayForCoin(String orderId, int coins, String description, Context ctx) {
        return PAY_NOT_PAID;
    }

    public void ndAppVersionUpdate(Context ctx, NdCallbackListener<Integer> callback) {
        callback.callback(0, updateResult);
    }
}
