/*
 * Bus event reporting a registration status from the constants below, optionally with a Bundle of
 * extra data.
 */
package com.melsanex.stm.bus;

import android.os.Bundle;

public class STBusRegStatusUpdate {

  public static final int REG_PART_ONE_COMPLETE = 1;
  public static final int REG_PART_TWO_COMPLETE = 2;
  public static final int REG_PART_ONE_FAILED = 3;
  public static final int REG_PART_TWO_FAILED = 4;
  public static final int REG_UPDATE_FORM_FIELDS = 5;

  private int mStatus;
  private Bundle mData;

  /**
   * Leaves the status at 0, which matches none of the constants, and the data null.
   */
  public STBusRegStatusUpdate() {

  }

  /**
   * The data is null here, so receivers must handle a missing Bundle.
   */
  public STBusRegStatusUpdate(int newStatus) {

    mStatus = newStatus;
    mData = null;
  }

  public STBusRegStatusUpdate(int newStatus, Bundle data) {

    mStatus = newStatus;
    mData = data;

  }

  public int getStatus() {

    return mStatus;

  }

  public Bundle getData() {

    return mData;

  }

}
