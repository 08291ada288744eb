package com.dorrevik.smartng.common.util;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request parameters: the data a request signs and the query text it sends.
 */
public class ParameterUtil {
    /** name=value pairs sorted by name and joined by "&", without the sign; a null value reads as empty. */
    public static String getSignData(Map<String, String[]> params) {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String[]> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getKey().equals("sign")) continue;
            for (String value : values(entry.getValue())) {
                data.append(data.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(value == null ? "" : value);
            }
        }
        return data.toString();
    }

    /** All pairs, sorted by name, URL-encoded for a query string. */
    public static String mapToUrl(Map<String, String[]> params) throws Exception {
        StringBuilder url = new StringBuilder();
        for (Map.Entry<String, String[]> entry : new TreeMap<>(params).entrySet()) {
            for (String value : values(entry.getValue())) {
                url.append(url.length() > 0 ? "&" : "").append(entry.getKey()).append('=')
                    .append(value == null ? "" : URLEncoder.encode(value, "utf-8"));
            }
        }
        return url.toString();
    }

    private static String[] values(String[] values) {
        return values == null ? new String[] {null} : values;
    }
}
