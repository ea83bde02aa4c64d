/*
 * Gender choices, each with a short stored code and display text, plus a lookup from a code back
 * to its constant.
 */
package com.melsanex.directory.data;

import java.util.HashMap;
import java.util.Map;

public enum Gender {
  NOT_SPECIFIED("", "Not Specified"), FEMALE("F", "Female"), MALE("M", "Male");

  private String codedValue;
  private String displayValue;
  
  /**
   * Filled once in the static block; getGenderForCode returns null for any code that matches no
   * constant.
   */
  private static final Map<String, Gender> codeToGenderMap = new HashMap<String, Gender>(4);
  
  static {
    for (Gender g : Gender.values()) {
      codeToGenderMap.put(g.getCode(), g);
    }
  }
  
  Gender(String c, String d) {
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
   * This differs from getDisplayValue only for NOT_SPECIFIED.
   */
  public String getChooseValue() {
    if (this == NOT_SPECIFIED) {
      return "None Selected";
    }
    return displayValue;
  }
  
  public static Gender getGenderForCode(String c) {
    return codeToGenderMap.get(c);
  }
}
