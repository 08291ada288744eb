package cn.brivalio.middleware.service;

import cn.brivalio.middleware.util.ClientUtil;
import cn.brivalio.middleware.util.HTTPUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The game server's OpenSky calls: the platform's app config and the login with an OpenSky ticket.
 */
public class ServiceImpl {

    /** The OpenSky app id and key, as "appId/appKey". */
    public String getOpenSkyConfig() throws Exception {
        JSONObject result = new JSONObject(HTTPUtil.httpGet(ClientUtil.OPEN_SKY_CONFIG_URL, ClientUtil.encodeParam(null), "utf-8"));
        if (!result.getBoolean("success")) {
            throw new Exception(result.getJSONObject("errorCode").getString("msg"));
        }
        return result.getString("businessResult");
    }

    /** Logs the OpenSky user in on the game server; the ticket stays in ClientUtil, the user id is answered. */
    public Long openSkyLogin(long skyid, String ticketid, String imei) throws Exception {
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("skyid", new String[]{String.valueOf(skyid)});
        params.put("ticketid", new String[]{ticketid});
        params.put("imei", new String[]{imei});
        JSONObject result = new JSONObject(HTTPUtil.httpPost(ClientUtil.OPENSKY_LOGIN_URL, ClientUtil.encodeParam(params), "utf-8"));
        if (!result.getBoolean("success")) {
            throw new Exception(result.getJSONObject("errorCode").getString("msg"));
        }
        ClientUtil.setTicket(result.getString("ticket"));
        return result.getLong("businessResult");
    }
}
