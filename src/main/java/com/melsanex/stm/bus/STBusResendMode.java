/*
 * Bus event carrying a mode number, a thread id and an STMessage, all settable after construction.
 * The no-argument constructor leaves the numbers at 0 and the message null.
 */
package com.melsanex.stm.bus;

import com.melsanex.stm.data.model.STMessage;

public class STBusResendMode {

  int mode;
  int mThreadId;
  STMessage mStMessage;

  public STMessage getMessage() {
    return mStMessage;
  }

  public void setMessage(STMessage mStMessage) {
    this.mStMessage = mStMessage;
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int m) {
    mode = m;
  }

  /**
   * The accessor names keep the field's m prefix, so callers use getmThreadId and setmThreadId.
   */
  public int getmThreadId() {
    return mThreadId;
  }

  public void setmThreadId(int mThreadId) {
    this.mThreadId = mThreadId;
  }

  public STBusResendMode() {

  }

  public STBusResendMode(int mode, int threadID, STMessage msg) {

    this.mode = mode;
    this.mThreadId = threadID;
    this.mStMessage = msg;

  }

}
