/*
 * Bus event carrying an int type and an optional Bundle. Both shorter constructors leave the
 * Bundle null, and the no-argument one sets the type to 0.
 */
package com.melsanex.stm.bus;

import android.os.Bundle;

public class STBusCreatePwdStatusUpdate {

  private int fragType;
  private Bundle bundle;

  public STBusCreatePwdStatusUpdate() {
    fragType = 0;
  }

  public STBusCreatePwdStatusUpdate(int type) {
    fragType = type;
  }

  public STBusCreatePwdStatusUpdate(int type, Bundle b) {
    fragType = type;
    bundle = b;
  }

  public int getFragType() {
    return fragType;
  }

  public Bundle getBundle() {
    return bundle;
  }

}
