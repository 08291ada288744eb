/*
 * Client side of the service protocol. It holds the game config XML and the login ticket in static
 * fields, builds a signed query string from them for each request, and wraps each service call:
 * orders, logins, logout, heartbeat, server lists and resource lists. The config must be set
 * through setCongifXML first, since encodeParam returns null without it. Responses arrive as JSON;
 * a ticket in a response replaces the stored one and logout clears it, so later requests carry
 * whichever ticket is current.
 */
package cn.brivalio.middleware.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.brivalio.middleware.activity.MiddleWareFunc;
import cn.brivalio.middleware.model.Version;
import cn.brivalio.middleware.platform.nightone.NightOnePlatform;

import com.dorrevik.smartng.common.Constants;
import com.dorrevik.smartng.common.ErrorCode;
import com.dorrevik.smartng.common.to.GameServerTO;
import com.dorrevik.smartng.common.to.OtherOrderTO;
import com.dorrevik.smartng.common.to.ResponseTO;
import com.dorrevik.smartng.common.util.Base64;
import com.dorrevik.smartng.common.util.DES;
import com.dorrevik.smartng.common.util.MessageDigestUtil;
import com.dorrevik.smartng.common.util.ParameterUtil;
import com.dorrevik.smartng.common.util.ResponseTOUtil;
import com.skymobi.opensky.androidho.sdk.Opensky;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClientUtil implements Constants{

    /**
     * Config XML shared across the process; getElementValue reads secretKey, cpId, promptChannel
     * and gameSeq from it, and thirdUserLogin writes the ticket into it.
     */
    private static String congifXML;

    public static String getCongifXML() {
        return congifXML;
    }

    /**
     * Yields "" rather than null when the config is unset or the element is missing, because
     * getXmlValue starts from "".
     */
    public static String getElementValue(String element) {
        return AppInfoUtil.getXmlValue(congifXML, element);
    }

    public static void setCongifXML(String congifXML) {
        ClientUtil.congifXML = congifXML;
    }

    /**
     * Every endpoint URL is fixed once, at class load, from the domain properties read through
     * PropUtil.
     */
    private static final String SERVICE_URL = PropUtil.getStringValue("service.domain") + "/smartngcore/service/";
    public static final String MESSAGE_CENTER_QUEUE_URL = PropUtil.getStringValue("stat.domain") + "?action=put";

    private static final String PAY_ORDER_URL = PropUtil.getStringValue("pay.domain") + "/service/order/";
    public static final String THRID_USER_LOGIN_URL = SERVICE_URL + "thirduser/login.html";
    public static final String UC_GAME_CONFIG_URL = SERVICE_URL + "sdkucconfig.html";
    public static final String OPEN_SKY_CONFIG_URL = SERVICE_URL + "openskyconfig.html";
    public static final String UC_LOGIN_URL = SERVICE_URL + "thirduser/uclogin.html";
    public static final String OPENSKY_LOGIN_URL = SERVICE_URL + "thirduser/openskylogin.html";
    public static final String LOGOUT_URL = SERVICE_URL + "logout.html";
    public static final String GAME_SERVERS = SERVICE_URL + "getservers.html";
    public static final String LOGIN_GAME_SERVER = SERVICE_URL + "loginserver.html";
    public static final String LOGOUT_GAME_SERVER = SERVICE_URL + "logoutserver.html";
    public static final String CHECK_ONLINE_USER = SERVICE_URL + "checkonlineuser.html";
    public static final String HEART_BEAT_URL = SERVICE_URL + "heartbeat.html";

    private static final String CREATE_PAY_ORDER_URL = PAY_ORDER_URL + "create.html";
    private static final String UPDATE_PAY_ORDER_URL = PAY_ORDER_URL + "update.html";

    public static final String GET_HUA_WEI_KEY = PAY_ORDER_URL + "hwkey.html";
    public static final String GET_SDK_RESOURCES = SERVICE_URL + "sdkresources.html";
    public static final String GET_SDK_RESOURCE_BY_ID = SERVICE_URL + "sdkresourcebyid.html";
    public static final String GET_SDK_LIBRARYS = SERVICE_URL + "sdklibrarys.html";

    /**
     * Request keys whose values are DES-encoded with the secret key before sending.
     */
    private static final List<String> PASSWORD_NAMES = Arrays.asList("password", "repassword", "oldpassword", "newpassword", "cardno", "cardpwd");

    /**
     * Session ticket from the last response that carried one; encodeParam attaches it to every
     * request while it is non-null.
     */
    private static String ticket = null;

    /**
     * An absent ticket is returned as "" instead of null.
     */
    public static String getTicket() {
        return ticket == null ? "" : ticket;
    }

    public static void setTicket(String ticket) {
        ClientUtil.ticket = ticket;
    }

    /**
     * Signs params, sends them by GET and decodes the body with ref. When decode returns null, a
     * ResponseTO with UNKNOWN_ERROR is returned instead, so the result is not null.
     */
    public static <T> ResponseTO<T> getResponseTO(Map<String, String[]> params, String url, TypeReference<ResponseTO<T>> ref) throws Exception {
        String paramsStr = encodeParam(params);
        String res = HTTPUtil.httpGet(url, paramsStr, "utf-8");

        ResponseTO<T> to = ResponseTOUtil.decode(res, ref);
        if (to != null) {
            // A non-empty ticket replaces the stored one, but a logout response then clears it, so
            // logout wins when both apply.
            if (to.getTicket() != null && to.getTicket().length() > 0) {
                ticket = to.getTicket();
            }
            if (ResponseTOUtil.isLogoutRequest(to)) {
                ticket = null;
            }
        } else {
            to = new ResponseTO<T>();
            to.setErrorCode(ErrorCode.UNKNOWN_ERROR);
        }
        return to;
    }

    /**
     * 进行公共参数加密
     *
     * @param params 待加密参数
     * @return 加密结果
     * @throws Exception
     */
    public static String encodeParam(Map<String, String[]> params) throws Exception {
        // Without config there is nothing to sign with, so null is returned, and httpGet then
        // sends the bare URL.
        if(getCongifXML()==null){
            return null;
        }else {
            final String SECRETKEY=getElementValue("secretKey");
            final String[] CP_ARRAY = {String.valueOf(getElementValue("cpId"))};
            final String[] PROMPT_CHANNEL_ID_ARRAY = {String.valueOf(getElementValue("promptChannel"))};
            final String[] SEQ_NUM_ARRAY = {String.valueOf(getElementValue("gameSeq"))};
            if (params != null) {
                // The caller's map and its value arrays are changed in place: protected values are
                // replaced by their DES encoding. Each pass puts a one-element array, so a key
                // with several values ends up holding only the last encoded one.
                for (Iterator<Map.Entry<String, String[]>> iterator = params.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, String[]> entry = iterator.next();
                    final String key = entry.getKey();
                    String[] values = entry.getValue();
                    if (PASSWORD_NAMES.contains(key)) {
                        for (int i = 0; i < values.length; i++) {
                            values[i] = DES.encode(values[i], SECRETKEY);
                            params.put(key, new String[]{values[i]});
                        }
                    }
                }
            } else {
                // A null map becomes a fresh one, so heartbeat and logout can pass null and still
                // send the common fields.
                params = new HashMap<String, String[]>();
            }
            // Common fields are added under the wire names cpid, prtchid and sequnm, overwriting
            // any caller values with the same names.
            params.put("cpid", CP_ARRAY);
            params.put("prtchid", PROMPT_CHANNEL_ID_ARRAY);
            params.put("sequnm", SEQ_NUM_ARRAY);
            if (ticket != null) {
                params.put("ticket", new String[]{ticket});
            }
            // The signature is taken after cpid, prtchid, sequnm and ticket are in the map and
            // before sign itself is added; it is the MD5 of the sign data followed by the
            // Base64-decoded secret key.
            String signData = ParameterUtil.getSignData(params);
            String sign = MessageDigestUtil.getMD5(signData + new String(Base64.decode(SECRETKEY)));
            params.put("sign", new String[]{
                    sign
            });
            return ParameterUtil.mapToUrl(params);
        }
    }

    /**
     * Requests version entries for the given ids, sent as one multi-valued ids parameter. It
     * returns null for an empty or failed response, and otherwise one Version per element of
     * businessResult, in server order. A missing key in any element makes org.json throw.
     */
    public static List<Version> getVersions(String []ids) throws Exception{
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("ids", ids);
        String paramsStr = encodeParam(params);
        String res = HTTPUtil.httpGet(GET_SDK_RESOURCE_BY_ID, paramsStr, "utf-8");
        if(res==null||"".equals(res)){
            return null;
        }else{
            List<Version> list=new ArrayList<Version>();
            JSONObject jsons = new JSONObject(res);
            JSONArray jsonArr=jsons.getJSONArray("businessResult");

            for(int i=0;i<jsonArr.length();i++){
                JSONObject json = jsonArr.getJSONObject(i);
                Version version=new Version(
                        Integer.valueOf(json.getInt("id")),
                        json.getString("filePath"),
                        json.getString("version"),json.getString("name"));
                list.add(version);
            }
            return list;
        }
    }


    /**
     * Parses the same way as getVersions but sends no request-specific parameters, only the common
     * signed fields.
     */
    public static List<Version> getSDKLibrarys() throws Exception{
        Map<String, String[]> params = new HashMap<String, String[]>();
        String paramsStr = encodeParam(params);
        String res = HTTPUtil.httpGet(GET_SDK_LIBRARYS, paramsStr, "utf-8");
        if(res==null||"".equals(res)){
            return null;
        }else{
            List<Version> list=new ArrayList<Version>();
            JSONObject jsons = new JSONObject(res);
            JSONArray jsonArr=jsons.getJSONArray("businessResult");

            for(int i=0;i<jsonArr.length();i++){
                JSONObject json = jsonArr.getJSONObject(i);
                Version version=new Version(
                        Integer.valueOf(json.getInt("id")),
                        json.getString("filePath"),
                        json.getString("version"),json.getString("name"));
                list.add(version);
            }
            return list;
        }
    }

    /**
     * 生成支付订单编号
     *
     * @param platformId 平台类型
     * @return 订单编号
     * @throws Exception
     */
    public static OtherOrderTO addOrder(int platformId, Long serverid, String extinfo) throws Exception {
        // Same as the four-argument form with amount 0.
        return addOrder(platformId, serverid, 0, extinfo);
    }

    /**
     * 生成支付订单编号
     *
     * @param platformId    平台ID
     * @return 订单编号
     * @throws Exception
     */
    public static OtherOrderTO addOrder(int platformId, Long serverid, int amount, String extinfo) throws Exception {
        // serverid goes through String.valueOf, so a null id is sent as the text "null".
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("extinfo", new String[]{extinfo});
        params.put("spid", new String[]{String.valueOf(platformId)});
        params.put("serverid", new String[]{String.valueOf(serverid)});
        params.put("amount", new String[]{String.valueOf(amount)});
        ResponseTO<OtherOrderTO> res = getResponseTO(params, CREATE_PAY_ORDER_URL, new TypeReference<ResponseTO<OtherOrderTO>>() {
        });

        // Failure becomes an exception carrying the error code's message, so a returned order only
        // ever comes from a successful response.
        if (!res.isSuccess()) {
            throw new Exception(res.getErrorCode().getMsg());
        }
        return res.getBusinessResult();
    }

    public static void heartbeat() throws Exception {
        // Sent only while a ticket longer than 40 characters is held; otherwise, and for an empty
        // response, nothing happens.
        if(ticket!=null&&ticket.length()>40){
            String paramsStr = encodeParam(null);
            String res = HTTPUtil.httpGet(HEART_BEAT_URL, paramsStr, "utf-8");
            if(res==null||"".equals(res)){
            }else{
                JSONObject result = new JSONObject(res);
                boolean isSuccess = result.getBoolean("success");
                if(isSuccess){
                    // A successful heartbeat replaces the stored ticket with the returned one, so
                    // the next request carries it.
                    String ticket = result.getString("ticket");
                    setTicket(ticket);
                }
            }
        }
    }

    /**
     * After a successful logout response, runs channel-specific teardown, stops the middleware
     * service and clears the ticket. An empty or unsuccessful response leaves all of that
     * unchanged.
     */
    public static void logout(Context ctx,Intent intent) throws Exception {
        // Read before encodeParam runs; getElementValue yields "" when the element is absent, so
        // the equals checks below do not meet null.
        String promptChannel=getElementValue("promptChannel");
        String paramsStr = encodeParam(null);
        String res = HTTPUtil.httpGet(LOGOUT_URL, paramsStr, "utf-8");
        if(res==null||"".equals(res)){
        }else{
            JSONObject result = new JSONObject(res);
            boolean isSuccess = result.getBoolean("success");
            if (isSuccess) {
                // Channel 168 skips platform teardown, 8 runs the logout view action and 160 calls
                // Opensky.destroy(). Every successful logout, whatever the channel, still stops
                // the service and clears the ticket.
                if (!promptChannel.equals("168")) {
                    if (promptChannel.equals("8")) {
                        NightOnePlatform.getInstance(ctx, intent).executeAction(0, cn.brivalio.middleware.Constants.ACTION_LOGOUT_VIEW);
                    } else if (promptChannel.equals("160")) {
                        Opensky.destroy();
                    }
                }
                Intent serviceIntent=MiddleWareFunc.getServiceIntent();
                ctx.stopService(serviceIntent);
                setTicket(null);
            }
        }
    }

    /**
     * Unlike getVersions, an empty response yields an empty list rather than null.
     */
    public static List<GameServerTO> getGameServers() throws Exception{

        String paramsStr = encodeParam(null);
        String res = HTTPUtil.httpGet(GAME_SERVERS, paramsStr, "utf-8");
        List<GameServerTO> list=new ArrayList<GameServerTO>();
        if(res==null||"".equals(res)){

        }else{
            JSONObject jsons = new JSONObject(res);
            JSONArray jsonArr=jsons.getJSONArray("businessResult");

            for(int i=0;i<jsonArr.length();i++){
                JSONObject json = jsonArr.getJSONObject(i);
                GameServerTO gst=createGameServerTO(json);
                list.add(gst);
            }

        }
        return list;
    }

    /**
     * Signs the chosen server id and returns that server's details from businessResult; returns
     * null when the response is empty or not successful.
     */
    public static GameServerTO loginService(final Long gameServerSeqNum) throws Exception {
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("gameserverid", new String[]{String.valueOf(gameServerSeqNum)});
        String paramsStr = encodeParam(params);
        String res = HTTPUtil.httpGet(LOGIN_GAME_SERVER, paramsStr, "utf-8");

        GameServerTO server = null;

        if(res==null||"".equals(res)){

        }else{
            JSONObject result = new JSONObject(res);
            boolean isSuccess = result.getBoolean("success");
            if (isSuccess) {
                server=createGameServerTO(result.getJSONObject("businessResult"));
            }
        }
        return server;
    }

    /**
     * Copies id, name, seqNum, serverHost, port and limitUser; org.json's getters throw
     * JSONException if any of them is missing or has the wrong type.
     */
    private static GameServerTO createGameServerTO(JSONObject result) throws Exception{
        GameServerTO server = new GameServerTO();
        long id=result.getLong("id");
        String name=result.getString("name");
        int seqNum=result.getInt("seqNum");
        String serverHost=result.getString("serverHost");
        int   port=result.getInt("port");
        int limitUser=result.getInt("limitUser");
        server.setId(id);
        server.setName(name);
        server.setSeqNum(seqNum);
        server.setServerHost(serverHost);
        server.setPort(port);
        server.setLimitUser(limitUser);
        return server;
    }

    /**
     * The response is discarded; unlike the other calls this is an instance method, so it needs a
     * ClientUtil object.
     */
    public void logoutServer() throws Exception {

        String paramsStr = encodeParam(null);
        HTTPUtil.httpGet(LOGOUT_GAME_SERVER, paramsStr, "utf-8");
    }

    /**
     * Returns the server's boolean businessResult only for a successful response; empty or
     * unsuccessful responses give false.
     */
    public static boolean checkOnlineUser(final Long userid) throws Exception {
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("userid", new String[]{String.valueOf(userid)});
        String paramsStr = encodeParam(params);
        String res = HTTPUtil.httpGet(CHECK_ONLINE_USER, paramsStr, "utf-8");
        if(res==null||"".equals(res)){
            return  false;
        }else{
            JSONObject result = new JSONObject(res);
            boolean isSuccess = result.getBoolean("success");
            if (isSuccess) {
                return result.getBoolean("businessResult");
            }
        }
        return false;
    }

    /**
     * Logs in a third-party user by POST, sending the device model as ua. On success the ticket is
     * stored both in the config XML (added as an element if absent) and in the static field, and
     * businessResult is returned as a long; otherwise the result is 0.
     */
    public static Long thirdUserLogin(final String tid, final String nickname) throws Exception {
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("tid", new String[]{tid});
        params.put("nickname", new String[]{nickname});
        params.put("ua", new String[]{Build.MODEL});
        String paramsStr = encodeParam(params);
        String res = HTTPUtil.httpPost(THRID_USER_LOGIN_URL, paramsStr, "utf-8");
        if (res == null||"".equals(res)) {
            return 0L;
        } else {
            JSONObject result = new JSONObject(res);
            boolean isSuccess = result.getBoolean("success");
            if (isSuccess) {
                congifXML=AppInfoUtil.setXmlValue(congifXML,"ticket",result.getString("ticket"));
                setTicket(result.getString("ticket"));

                return result.getLong("businessResult");
            }
        }
        return 0L;
    }

}
