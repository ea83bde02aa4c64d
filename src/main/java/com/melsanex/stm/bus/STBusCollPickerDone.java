/*
 * Bus event carrying an int user id; it has only the one-argument constructor.
 */
package com.melsanex.stm.bus;

public class STBusCollPickerDone {

  private int userId;

  public STBusCollPickerDone(int userId) {
    this.userId = userId;
  }

  public int getUserId() {
    return this.userId;
  }

}
