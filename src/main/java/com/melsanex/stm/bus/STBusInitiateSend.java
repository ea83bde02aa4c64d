/*
 * Bus event without data; dispatch depends only on its class.
 */
package com.melsanex.stm.bus;

public class STBusInitiateSend {

  public STBusInitiateSend() {
  }

}
