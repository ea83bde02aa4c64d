/*
 * Operation that may be re-run; canRetry says whether retry is allowed.
 */
package com.melsanex.stm.ui.error;

public interface RetriableOperation {
	public boolean canRetry();
	public void retry();
}
