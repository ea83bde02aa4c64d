/*
 * Bus event carrying an int degree type, which is 0 when not given.
 */
package com.melsanex.stm.bus;

public class STBusSelectDegree {

  private int degreeType;

  public STBusSelectDegree() {
    degreeType = 0;
  }

  public STBusSelectDegree(int type) {
    degreeType = type;
  }

  public int getDegreeType() {
    return degreeType;
  }


}
