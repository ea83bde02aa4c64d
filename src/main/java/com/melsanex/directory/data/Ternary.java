/*
 * A yes, no or unset choice, each with a short stored code and display text, and a lookup from
 * code to constant.
 */
package com.melsanex.directory.data;

import java.util.HashMap;
import java.util.Map;

public enum Ternary {
  NONE_SELECTED("", "None Selected"), YES("Y", "Yes"), NO("N", "No");

  private String codedValue;
  private String displayValue;

  private static final Map<String, Ternary> codeToTernaryMap = new HashMap<String, Ternary>();

  static {
    for (Ternary r : Ternary.values()) {
      codeToTernaryMap.put(r.getCode(), r);
    }
  }

  Ternary(String c, String d) {
    this.codedValue = c;
    this.displayValue = d;
  }

  public String getCode() {
    return codedValue;
  }

  public String getDisplayValue() {
    return displayValue;
  }

  /**
   * Returns null for a code that matches no constant, such as "X".
   */
  public static Ternary getTernaryForCode(String c) {
    return codeToTernaryMap.get(c);
  }
}
