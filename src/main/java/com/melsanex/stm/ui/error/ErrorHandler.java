/*
 * Contract: handle an STError with extra data, and expose callbacks.
 */
package com.melsanex.stm.ui.error;

import com.melsanex.stm.io.net.STError;

public interface ErrorHandler {
    boolean handleError(STError stError, Object extraData);
    ErrorHandlerCallbacks getCallbacks();
}
