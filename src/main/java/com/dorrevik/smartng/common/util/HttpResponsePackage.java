/*
 * A response's headers and body text, fixed at construction. Only the body has a getter.
 */
package com.dorrevik.smartng.common.util;

import java.util.List;
import java.util.Map;

/**
 * One HTTP response: its headers and its body text.
 */
public class HttpResponsePackage {
    private final Map<String, List<String>> headers;
    private final String returnData;

    public HttpResponsePackage(Map<String, List<String>> headers, String returnData) {
        this.headers = headers;
        this.returnData = returnData;
    }

    public String getReturnData() {
        return returnData;
    }
}
