/*
 * Bus event with no fields; its arrival is the whole signal.
 */
package com.melsanex.stm.bus;

public class STBusBusyStatusChanged {

  public STBusBusyStatusChanged() {
  }

}
