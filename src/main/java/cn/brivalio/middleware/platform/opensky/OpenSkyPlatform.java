/*
 * Sets up the OpenSky SDK from a server-supplied "id/key" string and starts its login and payment
 * screens. Both flows register a caller-supplied BroadcastReceiver on the Activity before
 * launching the SDK UI, and the receiver, not this class, handles the outcome. Payment first
 * creates a server order; if that yields nothing usable, the application exits without opening the
 * dialog.
 */
package cn.brivalio.middleware.platform.opensky;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.widget.Toast;

import cn.brivalio.middleware.service.ServiceImpl;
import cn.brivalio.middleware.util.ClientUtil;
import cn.brivalio.middleware.util.BrivaLioApplication;

import com.dorrevik.smartng.common.to.OtherOrderTO;
import com.skymobi.opensky.androidho.sdk.Opensky;

/**
 * desc: OpenSky中间件
 */
public class OpenSkyPlatform {
    private static ServiceImpl service = new ServiceImpl();
    public static final int SHEN_JIANG_CHUAN_QI = 1;
    /**
     * Stay at "0" and null until the server configuration splits into exactly two parts.
     */
    public static String APP_ID = "0";
    public static String APP_KEY = null;
    public static String config;
    public static OpenSkyPlatform openSky;

    /**
     * A config such as "12/abc" sets APP_ID "12" and APP_KEY "abc"; any other number of
     * "/"-separated parts leaves the defaults, so the fetch repeats on the next call. Each refetch
     * also creates a new instance.
     */
    public static OpenSkyPlatform getInstance(Activity act) {
        // The configuration is fetched again on each call until it has given a key.
        if (APP_KEY == null) {
            try {
                openSky = new OpenSkyPlatform();
                config = service.getOpenSkyConfig();
                String[] arr = config.split("/");
                if (arr != null && arr.length == 2) {
                    APP_ID = arr[0];
                    APP_KEY = arr[1];
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(act,"初始化失败",Toast.LENGTH_SHORT).show();
            }
        }
        // Runs on every call even after a failed fetch; Integer.valueOf throws
        // NumberFormatException if APP_ID is not numeric.
        Opensky.init(act, Integer.valueOf(APP_ID), APP_KEY, true);
        return openSky;
    }

    // Login并监听
    public void login(Activity act, BroadcastReceiver mLoginOKReceiver) {
        // 1、注册监听器
        IntentFilter filter = new IntentFilter();
        filter.addAction(Opensky.OPEN_SKY_LOGIN_OK); // login success
        filter.addAction(Opensky.OPEN_SKY_LOGIN_FAILED); // login failed
        // The receiver is registered before the login activity starts so the result broadcast is
        // delivered to it.
        act.registerReceiver(mLoginOKReceiver, filter);
        // 2、执行登录
        Opensky.startOpenSkyLoginActivity(act);
    }

    // Pay
    public void doPay(Activity act, BroadcastReceiver payReceiver, int platformId) {
        OtherOrderTO order = createOrder(act,platformId);
        // A null order, a null id or an id of 0 ends the app without registering the receiver or
        // setting any result.
        if (order == null || order.getId() == null || order.getId().intValue()==0){
            BrivaLioApplication.getInstance().exit();
            return;
        }
        // 订单ID
        String orderid = order.getOrderId();

        // 在支付前需要注册
        IntentFilter filter = new IntentFilter();
        filter.addAction("pay.result");// 注册一个支付结果
        // The payment receiver is also registered for the login-failed action, which it logs as
        // another broadcast before exiting.
        filter.addAction(Opensky.OPEN_SKY_LOGIN_FAILED);
        act.registerReceiver(payReceiver, filter);
        String pay_method = "3rd";// 使用3方支付方式
        String pkgname = act.getPackageName(); // 包名
        String appid = APP_ID;// 应用ID
        int chargeType = 1;// 计费类型
        String charge_nodes = "";// 计费点
        String charge_dexc = ClientUtil.getElementValue("description");
        // The description from ClientUtil is appended to a fixed prefix and shown on the payment
        // screen.
        String charge_name = "1人民币兑换"+charge_dexc;// 自定义计费点名称，在支付界面显示
        String extra = order.getExtInfo(); // 透传参数
        String callbackurl = ""; // 支付回调地址
        // The amount is sent as the integer part of the order amount times 100, so an amount of 6
        // is passed as "600".
        Opensky.showPayDialog(act, pay_method, pkgname, appid, chargeType, charge_nodes,
                String.valueOf(order.getAmount().intValue() * 100), charge_name,
                orderid, extra, callbackurl);
    }

    /**
     * 创建订单
     *
     * @return OtherOrderTO
     */
    private OtherOrderTO createOrder(Activity act,int platformId) {
        String extinfo = ClientUtil.getElementValue("extinfo");
        // The parse is outside the try, so a bad serverSeq throws to doPay's caller.
        Long sid = Long.valueOf(ClientUtil.getElementValue("serverSeq"));
        OtherOrderTO order = null;
        try {
            order = ClientUtil.addOrder(platformId,sid, extinfo);
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
            String msg = "创建订单失败";
            if (e.getMessage()!=null && e.getMessage().length()>0){
                msg = e.getMessage();
            }
            // Unlike NightOnePlatform, no error code is written here; a null return makes doPay
            // exit.
            Toast.makeText(act,msg,Toast.LENGTH_SHORT).show();
        }
        return order;
    }
}
