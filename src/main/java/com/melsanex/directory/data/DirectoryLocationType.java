/*
 * Lists the kinds of location a directory search can use and maps each kind to a numeric code from
 * 0 to 3.
 */
package com.melsanex.directory.data;

/**
 * The Enum DirectoryLocationType.
 */
public enum DirectoryLocationType {
  ANY_LOCATION, AROUND_ME, ZIPCODE, CITY;
  
  public static int getTypeValue(DirectoryLocationType t) {
    switch (t) {
    case ANY_LOCATION:
      return 0;
    case AROUND_ME:
      return 1;
    case ZIPCODE:
      return 2;
    case CITY:
      return 3;
    default:
      return 0;
    }
  }
}
