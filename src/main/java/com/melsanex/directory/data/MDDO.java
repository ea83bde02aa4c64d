/*
 * Maps the MD and DO occupation constants to numeric ids 1 and 2 and looks them up by id.
 */
package com.melsanex.directory.data;

public enum MDDO {
  MD(1), DO(2);
  
  private int occupationId;
  
  MDDO(int id) {
    this.occupationId = id;
  }
  
  public int getOccupationId() {
    return occupationId;
  }
  
  public static boolean isMdDo(int id) {
    for (MDDO mddo : values()) {
      if (mddo.getOccupationId() == id) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns null when no constant has the given id, for example 3.
   */
  public static MDDO getMDDO(int id) {
    for (MDDO mddo : values()) {
      if (mddo.getOccupationId() == id) {
        return mddo;
      }
    }
    return null;
  }
}
