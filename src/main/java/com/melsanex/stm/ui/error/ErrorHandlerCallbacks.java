/*
 * Three hooks, each given an int error code and extra data; one also gets a button name.
 */
package com.melsanex.stm.ui.error;

public interface ErrorHandlerCallbacks {
    public void onPreHandleError(int errorCode, Object extraData);
    public void onPostHandleError(int errorCode, Object extraData);
    public void onAlertButton(String buttonName, int errorCode, Object extraData);
}
