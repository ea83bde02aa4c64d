/*
 * Bus event carrying a string tag and a numeric action id. The no-argument constructor leaves the
 * tag null and the id zero, and both can be set afterward.
 */
package com.melsanex.stm.bus;

public class STBusActionSheetAction {
  private String mTag;
  private long mActionId;

  public STBusActionSheetAction() {
  }

  public STBusActionSheetAction(String tag, long actionId) {
    mTag = tag;
    mActionId = actionId;
  }

  public String getTag() {
    return mTag;
  }

  public void setTag(String tag) {
    mTag = tag;
  }

  public long getActionId() {
    return mActionId;
  }

  public void setActionId(long actionId) {
    mActionId = actionId;
  }
}
