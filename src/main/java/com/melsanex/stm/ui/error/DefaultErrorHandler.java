/*
 * Combines the error handlers used by an activity. The constructor creates a network handler and a
 * database handler that share the activity and callbacks. handleError first notifies the callbacks
 * through onPreHandleError, then gives the error to each handler in list order. It reports true if
 * any of them handled it.
 */
package com.melsanex.stm.ui.error;

import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.ui.STBaseFragmentActivity;

import java.util.ArrayList;

public class DefaultErrorHandler implements ErrorHandler {

  protected ErrorHandlerCallbacks mCallbacks;
  private ArrayList<ErrorHandler> mHandlers;
  private STBaseFragmentActivity mActivity;

  public DefaultErrorHandler(STBaseFragmentActivity activity, ErrorHandlerCallbacks callbacks) {

    mActivity = activity;

    mHandlers = new ArrayList<ErrorHandler>();

    mCallbacks = callbacks;


    NetworkErrorHandler networkHandler = new NetworkErrorHandler(mActivity, mCallbacks);
    mHandlers.add(networkHandler);
    DBErrorHandler dbHandler = new DBErrorHandler(mActivity, mCallbacks);
    mHandlers.add(dbHandler);
    // additional handlers can be added here
  }

  @Override
  public boolean handleError(STError error, Object data) {
    int errorcode = error.getCode();
    getCallbacks().onPreHandleError(errorcode, data);

    boolean errorHandled = false;

    // There is no early exit, so every handler sees every error even after an earlier one has
    // handled it.
    for (ErrorHandler handler : mHandlers) {
      boolean handled = handler.handleError(error, data);
      if (handled) {
        errorHandled = true;
      }
    }

    return errorHandled;
  }

  @Override
  public ErrorHandlerCallbacks getCallbacks() {
    return mCallbacks;
  }

}
