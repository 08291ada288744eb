/*
 * Connects the host app to the NdCommplatform SDK through one shared instance whose context,
 * intent and result listener are replaced on each getInstance call. init schedules SDK setup,
 * which registers the app id and key, sets orientation, then runs a version check whose outcome
 * goes to the stored listener as a code. executeAction maps an action string to login, logout,
 * user centre, payment, BBS or community screens. Login and payment write a "code" (login also
 * writes "ticket" and "userid") into the current intent's extras, set it as the Activity result
 * and call exit on the application.
 */
package cn.brivalio.middleware.platform.nightone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.Toast;

import cn.brivalio.middleware.Constants;
import cn.brivalio.middleware.RespondCode;
import cn.brivalio.middleware.platform.YunPlatformCallbackListener;
import cn.brivalio.middleware.util.ClientUtil;
import cn.brivalio.middleware.util.BrivaLioApplication;

import com.dorrevik.smartng.common.to.OtherOrderTO;
import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.entry.NdAppInfo;

public class NightOnePlatform {
    private static NightOnePlatform platform;

    /**
     * Reuses the single instance and overwrites ctx and intent, but keeps whatever listener an
     * earlier three-argument call stored.
     */
    public static NightOnePlatform getInstance(Context ctx, Intent intent) {
        if (platform == null) {
            platform = new NightOnePlatform();
        }
        platform.ctx = ctx;
        platform.intent = intent;
        return platform;
    }

    /**
     * Same as the two-argument form, but also replaces the listener that updateVersion reports to,
     * even with null.
     */
    public static NightOnePlatform getInstance(Context ctx, Intent intent,
            YunPlatformCallbackListener.ResultListener callback) {
        if (platform == null) {
            platform = new NightOnePlatform();
        }
        platform.callback = callback;
        platform.ctx = ctx;
        platform.intent = intent;

        return platform;
    }

    private Context ctx;
    private Intent intent;
    private Bundle bundle;
    private YunPlatformCallbackListener.ResultListener callback;

    private HandlerThread mSDKSetupThread;

    public void init() {
        mSDKSetupThread = new HandlerThread("init[sdk]", 10);
        mSDKSetupThread.start();
        // A Handler built without a Looper argument is bound to the calling thread's Looper, so
        // init must run on a thread that has one, and initSDK runs there after init returns.
        Handler hdlSetupSdk = new Handler();
        hdlSetupSdk.post(new Runnable() {
            @Override
            public void run() {
                initSDK();
            }
        });
    }

    private void initSDK() {
        Log.v("YunTag", "init sdk");
        // The SDK is initialised with the app id and key before the version check is requested;
        // the check's result arrives later through the callback in updateVersion.
        initApp();
        updateVersion();
    }

    private void initApp() {
        Log.v("YunTag", "call 91 initApp");
        NdAppInfo appInfo = new NdAppInfo();
        appInfo.setCtx(ctx);
        appInfo.setAppId(Constants.appID_91Bean);
        appInfo.setAppKey(Constants.appKEY_91Bean);

        NdCommplatform.getInstance().initial(0, appInfo);

        int orient = 1;
        NdCommplatform.getInstance().ndSetScreenOrientation(orient);
    }

    /**
     * platformId is used only by the payment branch; an action matching none of the constants does
     * nothing, and logout is the only handled action that does not then call exit.
     */
    public void executeAction(int platformId, String action) {
        if (Constants.ACTION_LOGIN_VIEW.equals(action)) { // 登录
            login();
        } else if (Constants.ACTION_LOGOUT_VIEW.equals(action)) { // 注销
            logout();
        } else if (Constants.ACTION_USER_CENTER_VIEW.equals(action)) { // 用户中心
            userCenter();
        } else if (Constants.ACTION_PAY_VIEW.equals(action)) { // 支付
            payAsyn(platformId);
        } else if (Constants.ACTION_BBS_VIEW.equals(action)) { // 公会
            enterBBS();
        } else if (Constants.ACTION_COMMUNITY_VIEW.equals(action)) { // 社区
            enterCommunity();
        }
    }

    // 注销
    private void logout() {
        NdCommplatform.getInstance().ndLogout(1, ctx);
    }

    // 登陆
    private void login() {
        // The result is built inside the SDK callback, so the Activity result is set only once
        // login finishes, not when this method returns.
        NdCommplatform.getInstance().ndLogin(ctx, new NdMiscCallbackListener.OnLoginProcessListener() {
            /**
             * 登录结束回调
             */
            public void finishLoginProcess(int code) {
                // Starts at 0 so that a thrown game-server login still yields a uid of 0 and
                // therefore a failure code.
                Long uid = 0L;
                bundle = intent.getExtras();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                // SDK code 0 is success, -12 becomes RespondCode.CANCEL and every other code
                // becomes 0.
                if (code == 0) { // 登录成功
                    // 1、获取账号信息
                    String tid = NdCommplatform.getInstance().getLoginUin();
                    NdCommplatform.getInstance().getSessionId();
                    NdCommplatform.getInstance().getLoginNickName();
                    // 2、执行登录协议
                    try {
                        // On an exception the stack trace is printed and the ticket and "0" user
                        // id are still written.
                        uid = ClientUtil.thirdUserLogin(tid, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    bundle.putString("ticket", ClientUtil.getTicket());
                    bundle.putString("userid", String.valueOf(uid));
                    // A failed or refused game server login leaves uid 0.
                    bundle.putInt("code", uid == 0L ? 0 : 1);
                } else if (code == -12) { // 登录取消
                    bundle.putInt("code", RespondCode.CANCEL);
                } else {
                    bundle.putInt("code", 0);
                }
                // Writes the extras back onto the intent; ctx must be an Activity, or the cast on
                // the next line throws ClassCastException.
                intent.putExtras(bundle);
                ((Activity) ctx).setResult(Activity.RESULT_OK, intent);
                BrivaLioApplication.getInstance().exit();
            }
        });
    }

    // 用户中心
    private void userCenter() {
        // These screens open the SDK UI and exit without setting any Activity result.
        NdCommplatform.getInstance().ndEnterAppCenter(0, ctx);
        BrivaLioApplication.getInstance().exit();
    }

    // 公会(业界的论坛)
    private void enterBBS() {
        NdCommplatform.getInstance().ndEnterAppBBS(ctx, 0);
        BrivaLioApplication.getInstance().exit();
    }

    // 社区(业界的个人中心)
    private void enterCommunity() {
        NdCommplatform.getInstance().ndEnterPlatform(0, ctx);
        BrivaLioApplication.getInstance().exit();
    }

    // 支付接口调用
    private void payAsyn(int platformId) {
        // bundle is a field shared with createOrder, which writes its error code into it, so it
        // must be assigned before createOrder runs.
        bundle = intent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // 1、创建订单
        OtherOrderTO order = createOrder(platformId);
        // With no order the result carries ERROR_EXCEPTION from createOrder; with an order the SDK
        // payment is started and exit follows at once, so the result holds no payment outcome.
        if (order != null) {
            // 2、启动SDK支付
            pay(order);
        }
        intent.putExtras(bundle);
        ((Activity) ctx).setResult(Activity.RESULT_OK, intent);
        BrivaLioApplication.getInstance().exit();
    }

    private void pay(OtherOrderTO order) {
        NdCommplatform.getInstance().ndUniPayForCoin(order.getOrderId(), 0, order.getExtInfo(), ctx);
    }

    /**
     * 创建订单
     * 
     * @return OtherOrderTO
     */
    private OtherOrderTO createOrder(int platformId) {
        // Long.valueOf sits outside the try, so a missing or non-numeric serverSeq throws
        // NumberFormatException to the caller instead of reaching the toast.
        String extinfo = ClientUtil.getElementValue("extinfo");
        Long sid = Long.valueOf(ClientUtil.getElementValue("serverSeq"));
        OtherOrderTO order = null;
        try {
            order = ClientUtil.addOrder(platformId, sid, extinfo);
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "创建订单失败";
            // Falls back to the fixed text when the exception has no message or an empty one.
            if (e.getMessage() != null && e.getMessage().length() > 0) {
                msg = e.getMessage();
            }
            bundle.putInt("code", RespondCode.ERROR_EXCEPTION);// 支付失败
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        }
        return order;
    }

    private void updateVersion() {

        Log.v("YunTag", "call 91 updateVersion");

        NdCallbackListener<Integer> callback = new NdCallbackListener<Integer>() {

            @Override
            public void callback(int responseCode, Integer t) {
                Log.v("YunTag", "update callback responseCode=" + responseCode + "\t code=" + t);
                // Defaults to 1, which is also the code passed on when the SDK reports a non-zero
                // responseCode.
                int code = 1;
                if (responseCode == 0) {
                    // With responseCode 0, a status of 1 gives 0 and 5 gives
                    // RespondCode.FORCE_UPDATE; 0, 3, 4, 6 and any other value give 1.
                    switch (t) {
                    case 0:
                        code = 1;
                        break;
                    case 1:
                        code = 0;
                        break;
                    case 3:
                        code = 1;
                        break;
                    case 4:
                        code = 1;
                        break;
                    case 5:
                        code = RespondCode.FORCE_UPDATE;
                        break;
                    case 6:
                        code = 1;
                        break;
                    default:
                        code = 1;
                        break;
                    }
                } else {
                    Toast.makeText(ctx, "网络异常或者服务端出错", Toast.LENGTH_LONG).show();
                }
                if (platform == null) {
                    Log.v("YunTag", "platform is null");
                }
                // Reads the listener from the shared instance, so it reaches whichever listener
                // the most recent three-argument getInstance stored; with none, the code is only
                // logged.
                if (platform.callback == null) {
                    Log.v("YunTag", "platform.callback is null");
                } else {
                    platform.callback.callback(code);
                    Log.v("YunTag", "platform.callback is ok");
                }

            }

        };

        NdCommplatform.getInstance().ndAppVersionUpdate(ctx, callback);
    }
}
