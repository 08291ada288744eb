/*
 * Runs one UC platform request and returns its outcome to the calling activity. The game server's
 * UC config is fetched first. Platform id 0 only logs that config and returns, with no result set
 * and no exit. Any other id picks its step from the config's action: for login, UC's session id is
 * checked through the game server; for pay, an order is created on the game server and paid
 * through UC. The code, and on a successful login the userid and ticket, go back on the intent as
 * RESULT_OK, and then the application exits.
 */
package cn.brivalio.middleware.platform.uc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.brivalio.middleware.Constants;
import cn.brivalio.middleware.util.BrivaLioApplication;
import cn.brivalio.middleware.util.ClientUtil;

import cn.uc.gamesdk.UCGameSDK;

import com.dorrevik.smartng.common.sdk.entry.uc.SidInfoResponse;
import com.dorrevik.smartng.common.to.OtherOrderTO;
import com.dorrevik.smartng.common.to.ResponseTO;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * The UC platform: set up from the game server's UC config; with a platform id it runs the
 * configured action (login checks the session id of the UC sign-in through the game server; pay
 * creates the order on the game server and pays it through UC) and hands back code, userid and
 * ticket on the intent, as the other platforms do.
 */
public class UCGamePlatform {
    private static UCGamePlatform platform;

    private Context ctx;
    private Intent intent;
    private int platformId;

    /**
     * There is one shared instance, and each call overwrites its context, intent and platform id,
     * so init works on whatever the latest call passed. ctx must be an Activity, because init
     * casts it.
     */
    public static UCGamePlatform getInstance(Context ctx, Intent intent, int platformId) {
        if (platform == null) {
            platform = new UCGamePlatform();
        }
        platform.ctx = ctx;
        platform.intent = intent;
        platform.platformId = platformId;
        return platform;
    }

    public void init() {
        // Builds on the intent's current extras, so keys the caller already put are kept next to
        // code, userid and ticket.
        Bundle bundle = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        int code = 0;
        try {
            ResponseTO<String> config = ClientUtil.getResponseTO(null, ClientUtil.UC_GAME_CONFIG_URL, new TypeReference<ResponseTO<String>>() {
            });
            // This return also skips setResult and exit, so the activity stays open with no
            // result.
            if (platformId == 0) {
                Log.v("YunTag", "UC config " + config.getBusinessResult());
                return;
            }
            if (!config.isSuccess()) {
                code = 0;
            } else if (Constants.ACTION_LOGIN_VIEW.equals(ClientUtil.getElementValue("action"))) {
                Map<String, String[]> params = new HashMap<String, String[]>();
                params.put("sid", new String[]{UCGameSDK.login((Activity) ctx)});
                ResponseTO<SidInfoResponse> login = ClientUtil.getResponseTO(params, ClientUtil.UC_LOGIN_URL, new TypeReference<ResponseTO<SidInfoResponse>>() {
                });
                SidInfoResponse sidInfo = login.getBusinessResult();
                // The code becomes 1 only if the server call succeeded, a SID answer came back and
                // its state code is 1; the user id handed back is the UC id from that answer.
                if (login.isSuccess() && sidInfo != null && sidInfo.getState().getCode() == 1) {
                    bundle.putString("userid", String.valueOf(sidInfo.getData().getUcid()));
                    bundle.putString("ticket", ClientUtil.getTicket());
                    code = 1;
                }
            } else if (Constants.ACTION_PAY_VIEW.equals(ClientUtil.getElementValue("action"))) {
                // serverSeq and amount are parsed from the config. A missing or non-numeric value
                // throws, and the catch below then leaves the code at 0.
                OtherOrderTO order = ClientUtil.addOrder(platformId, Long.valueOf(ClientUtil.getElementValue("serverSeq")),
                        Integer.parseInt(ClientUtil.getElementValue("amount")), ClientUtil.getElementValue("extinfo"));
                code = UCGameSDK.pay((Activity) ctx, order.getOrderId(), order.getAmount()) ? 1 : 0;
            } else {
                // Any action other than login or pay succeeds with no further work.
                code = 1;
            }
        } catch (Exception e) {
            // An exception is only printed: the result is still sent with whatever code was set
            // before it, which is 0 on every path where a call can fail first.
            e.printStackTrace();
        }
        bundle.putInt("code", code);
        intent.putExtras(bundle);
        ((Activity) ctx).setResult(Activity.RESULT_OK, intent);
        // Exits only after the result is on the intent.
        BrivaLioApplication.getInstance().exit();
    }
}
