/*
 * Has the same shape as STBusShowLoginFrag, an int type defaulting to 0, but is routed separately
 * because the bus keys on class name.
 */
package com.melsanex.stm.bus;

public class STBusShowMsgThreadFragment {

  private int fragType;

  public STBusShowMsgThreadFragment() {
    fragType = 0;
  }

  public STBusShowMsgThreadFragment(int type) {
    fragType = type;
  }

  public int getFragType() {
    return fragType;
  }
}
