/*
 * Stand-in for the 91 platform SDK (not available here): the login callback.
 */
package com.nd.commplatform;

public class NdMiscCallbackListener {
    public interface OnLoginProcessListener {
        void finishLoginProcess(int code);
    }
}
