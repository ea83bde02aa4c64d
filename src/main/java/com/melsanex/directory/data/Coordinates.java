/*
 * Holds a longitude and latitude pair as text and keeps one such pair in the app's private shared
 * preferences under a single key. saveMockCoordinates stores the toString form, getMockCoordinates
 * splits that text back into its two parts, and clearMockCoordinates saves a pair built from empty
 * strings. A stored empty string comes back as a pair of empty strings. validate checks that both
 * parts parse as numbers inside geographic ranges.
 */
package com.melsanex.directory.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.util.Strings;
import com.google.common.base.Splitter;

import java.util.Iterator;

public class Coordinates {

  /**
   * toString uses this to join the parts and getMockCoordinates uses it to split them, so both
   * must use the same value.
   */
  private static String SEPARATOR = ", ";
  String longitude = "";
  String latitude = "";

  public Coordinates() {
  }

  public Coordinates(String longitude, String latitude) {
    this.longitude = longitude;
    this.latitude = latitude;
  }

  public static Coordinates getMockCoordinates() {
    Context context = PDBridge.getInstance().getContext();
    SharedPreferences pref = context.getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);
    String locationStr = pref.getString("mock_location_coordinates", "");
    if (locationStr.isEmpty()) {
      return new Coordinates("", "");
    } else {
      // Stored text such as "12.5, 45.1" gives longitude "12.5" first and latitude "45.1" second,
      // the same order toString writes them.
      Iterator<String> locationIterator = Splitter.on(SEPARATOR).split(locationStr).iterator();
      String longitude = locationIterator.next();
      String latitude = locationIterator.next();
      return new Coordinates(longitude, latitude);
    }
  }

  public static void saveMockCoordinates(Coordinates coordinates) {
    Context context = PDBridge.getInstance().getContext();
    SharedPreferences pref = context.getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("mock_location_coordinates", coordinates.toString());
    editor.commit();
  }

  public static void clearMockCoordinates() {
    saveMockCoordinates(new Coordinates());
  }

  public boolean isEmpty() {
    return Strings.isNullOrEmpty(longitude);
  }

  public String getLongitude() {
    return longitude;
  }

  public String getLatitude() {
    return latitude;
  }

  @Override
  public String toString() {
    // Emptiness depends on longitude alone, so a pair with only a latitude formats as an empty
    // string.
    if (!isEmpty()) {
      return String.format("%s%s%s", longitude, SEPARATOR, latitude);
    } else {
      return "";
    }
  }

  public boolean validate() {
    try {
      boolean isValid = !Strings.isNullOrBlank(longitude);
      // An empty or whitespace-only longitude makes parseFloat throw, and the catch turns that
      // into false. A value such as "200" parses but exceeds 180, so the method returns false
      // before it reads the latitude.
      float longitudeNum = Float.parseFloat(longitude);
      if (longitudeNum > 180 || longitudeNum < -180) {
        isValid = false;
      }

      if (!isValid) {
        return false;
      }

      isValid = !Strings.isNullOrBlank(latitude);
      float latitudeNum = Float.parseFloat(latitude);
      if (latitudeNum > 90 || latitudeNum < -90) {
        isValid = false;
      }
      return isValid;
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
