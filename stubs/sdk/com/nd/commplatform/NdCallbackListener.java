/*
 * Stand-in for the 91 platform SDK (not available here): a result callback.
 */
package com.nd.commplatform;

public abstract class NdCallbackListener<T> {
    public abstract void callback(int responseCode, T t);
}
