/*
 * Bus event with no data, routed purely by its class name.
 */
package com.melsanex.stm.bus;

public class STBusCommitDeletedQTs {
  public STBusCommitDeletedQTs() {
  }
}
