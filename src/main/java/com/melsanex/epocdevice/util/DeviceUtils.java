/*
 * Answers questions about the running device: display metrics, density, physical screen size and a
 * small-screen test. It also converts between Android key code names such as KEYCODE_M, their
 * integer codes and their printable characters. The display helpers read the default display
 * through the window service, and findPhysicalScreenDimension adds a reflective call to get the
 * full panel size. The key helpers share one static map, filled on first use by
 * populateSymbolicNameMapIfNecessary. Lookups by name go through
 * getKeyEventWrapperForSymbolicName, and lookups by character scan the map.
 */
package com.melsanex.epocdevice.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Utility class for helping to get Device Information
 *
 */
public class DeviceUtils {
	
	/**
	 * Maps names like "KEYCODE_M" to a key code and printable character. It stays empty until the
	 * first lookup fills it and is shared by all callers.
	 */
	private static final Map<String, KeyEventWrapper> symbolicNameMap = new HashMap<String, KeyEventWrapper>();

	/**
	 * Gets the display metrics relevant to the current device running this application.
	 *
	 * @param context should be used.
	 * 
	 * @return DisplayMetrics Object of the device.
	 */
	public static DisplayMetrics getDeviceDisplayMetrics(Context context) {
		// The size in these metrics can be smaller than the physical panel, which is why
		// findPhysicalScreenDimentions also tries the raw and real sizes.
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// getMetrics fills the object passed in rather than returning one.
		display.getMetrics(displayMetrics);

		return displayMetrics;
	}

    /**
     * Gets the density dpi relevant to the current device running this application.
     *
     * @param context should be used.
     * 
     * @return int DPI of the device.
     */
    public static int getDeviceDensity(Context context) {
    	// Density in dots per inch, for example 320 on an xhdpi screen.
    	return getDeviceDisplayMetrics(context).densityDpi;
    }

    /**
     * Get the screen size in pixels runtime (the screen size can differ from the declared screen size in manifest/size)
     *
     * @return Rect screen size, or null if no activity is given
     */
    public static Rect findPhysicalScreenDimension(Activity activity) {
    	// Both overloads return null for null input instead of throwing; this one uses the
    	// activity's own window manager.
    	if (activity == null) {
    		return null;
    	}
    	return findPhysicalScreenDimentions(activity.getWindowManager().getDefaultDisplay());
    }

    public static Rect findPhysicalScreenDimension(Context context) {
    	if (context == null) {
    		return null;
    	}
    	return findPhysicalScreenDimentions(((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
    }

    /**
     * Starts from the DisplayMetrics size and overwrites it with the raw or real size when the
     * matching reflective call succeeds. The two SDK ranges below don't overlap, so at most one
     * block runs. Any reflective failure, such as a missing method, leaves the values already
     * held.
     */
    private static Rect findPhysicalScreenDimentions(Display display){
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// API 14 to 16: Display.getRawWidth and getRawHeight, looked up by name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
		  try {
			// The reflective calls return boxed Integer values, which are unboxed into the ints.
			width = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
			height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
		  } catch (Exception ignored) {
		  }
		}

		// API 17 and later: getRealSize fills realSize. If it fails, the DisplayMetrics values are
		// kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		  try {
			 Point realSize = new Point();
			 // getRealSize writes into realSize rather than returning a value, so its fields are
			 // read only after the call.
			 Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
			 width = realSize.x;
			 height = realSize.y;
		  } catch (Exception ignored) {
		  }
		}

		// The origin is always 0,0, so width() and height() give the size, e.g.
		// Rect(0,0,1080,1920) for a 1080x1920 panel.
		return new Rect(0, 0, width, height);
    }

	public static boolean isSmallScreenDevice(Context context) {
		DisplayMetrics metrics = getDeviceDisplayMetrics(context);
		// Either side under its limit makes the screen small. For example, 360x640 is small
		// because 360 < 400, 640x360 is small because 360 < 500, and 480x800 is not.
		if (metrics.widthPixels < 400 || metrics.heightPixels < 500) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Looks up a key code in the symbolic name map.  Returns 0 if it isn't
	 * found.
	 *
	 * @param theSymbolicName The key code symbolic name, like KEYCODE_M.
	 *
	 * @return integer keycode for the given name.  If it can't find it it returns 0.
	 */
	public static int getKeyCodeForSymbolicName(String theSymbolicName) {
		KeyEventWrapper wrapper = null;
		// Only NoSuchElementException is caught, so a null or empty name still throws
		// IllegalArgumentException to the caller.
		try {
			wrapper = getKeyEventWrapperForSymbolicName(theSymbolicName);
		}
		catch(NoSuchElementException anExc) {
			// Do nothing.
		}
		// KEYCODE_UNKNOWN itself maps to KeyEvent.KEYCODE_UNKNOWN, which is 0, so it and an
		// unknown name give the same result.
		return (wrapper != null) ? wrapper.getKeyCode() : 0;
	}

	/**
	 * Gets the printable character for given symbolic name.  If it can't find it, it returns '?'
	 *
	 * @param theSymbolicName The key code symbolic name, like KEYCODE_M.
	 *
	 * @return char for given key symbolic key name.  If it can't find it it returns '?'.
	 */
	public static char getPrintableCharForSymbolicName(String theSymbolicName) {
		KeyEventWrapper wrapper = null;
		try {
			wrapper = getKeyEventWrapperForSymbolicName(theSymbolicName);
		}
		catch(NoSuchElementException anExc) {
			// Do nothing.
		}
		// Entries built without a character hold '?', so a known non-printable name like
		// KEYCODE_HOME also gives '?', just as an unknown name does.
		return (wrapper != null) ? wrapper.getPrintableChar() : '?';
	}

	private static KeyEventWrapper getKeyEventWrapperForSymbolicName(String theSymbolicName) {
		// Rejects null or empty names before touching the map. The lookup below is an exact,
		// case-sensitive key match, so "keycode_m" is not found.
		if(theSymbolicName == null || theSymbolicName.length() == 0)
			throw new IllegalArgumentException("Empty or null symbolic name string supplied.  You must supply a symbolic name, like KEYCODE_M.");

		// Must run before the get below, since the map starts empty.
		populateSymbolicNameMapIfNecessary();

		KeyEventWrapper wrapper = symbolicNameMap.get(theSymbolicName);

		if(wrapper == null)
			throw new NoSuchElementException("Unable to find a key mapping for " + theSymbolicName);

		return wrapper;
	}

	/**
	 * Method for looking up the symbolic name for a given key char.  For example, pass in 'M' and it will
	 * return KEYCODE_M.  If it can't find it, it returns the string "KEYCODE_UNKNOWN".
	 *
	 * @param theChar The char to look up.
	 *
	 * @return The symbolic name for the given char.  Returns "KEYCODE_UNKNOWN".
	 */
	public static String getSymbolicNameForChar(char theChar) {
		// Upper-casing lets 'm' find KEYCODE_M, because letters are stored only as capitals;
		// digits and symbols pass through unchanged.
		theChar = Character.toUpperCase(theChar);

		populateSymbolicNameMapIfNecessary();
		String returnValue = "KEYCODE_UNKNOWN";		// Default if we find nothing.

		// Linear scan of the whole map in which the first match wins. HashMap iteration order is
		// unspecified, so when several entries share a character, as the '?' entries do, which
		// name comes back is not fixed.
		for(Map.Entry<String, KeyEventWrapper> entry : symbolicNameMap.entrySet()) {
			if(entry.getValue().getPrintableChar() == theChar) {
				returnValue = entry.getKey();
				break;
			}
		}

		return returnValue;
	}

	public static void populateSymbolicNameMapIfNecessary() {
		// Fills the map only while it is empty, so the calls made by each lookup add nothing after
		// the first.
		if(symbolicNameMap.size() == 0) {
			// One-argument entries get '?' as their printable character; two-argument entries
			// supply their own.
			symbolicNameMap.put("KEYCODE_UNKNOWN", new KeyEventWrapper(KeyEvent.KEYCODE_UNKNOWN));
			symbolicNameMap.put("KEYCODE_SOFT_LEFT", new KeyEventWrapper(KeyEvent.KEYCODE_SOFT_LEFT));
			symbolicNameMap.put("KEYCODE_SOFT_RIGHT", new KeyEventWrapper(KeyEvent.KEYCODE_SOFT_RIGHT));
			symbolicNameMap.put("KEYCODE_HOME", new KeyEventWrapper(KeyEvent.KEYCODE_HOME));
			symbolicNameMap.put("KEYCODE_BACK", new KeyEventWrapper(KeyEvent.KEYCODE_BACK));
			symbolicNameMap.put("KEYCODE_CALL", new KeyEventWrapper(KeyEvent.KEYCODE_CALL));
			symbolicNameMap.put("KEYCODE_ENDCALL", new KeyEventWrapper(KeyEvent.KEYCODE_ENDCALL));
			symbolicNameMap.put("KEYCODE_0", new KeyEventWrapper(KeyEvent.KEYCODE_0, '0'));
			symbolicNameMap.put("KEYCODE_1", new KeyEventWrapper(KeyEvent.KEYCODE_1, '1'));
			symbolicNameMap.put("KEYCODE_2", new KeyEventWrapper(KeyEvent.KEYCODE_2, '2'));
			symbolicNameMap.put("KEYCODE_3", new KeyEventWrapper(KeyEvent.KEYCODE_3, '3'));
			symbolicNameMap.put("KEYCODE_4", new KeyEventWrapper(KeyEvent.KEYCODE_4, '4'));
			symbolicNameMap.put("KEYCODE_5", new KeyEventWrapper(KeyEvent.KEYCODE_5, '5'));
			symbolicNameMap.put("KEYCODE_6", new KeyEventWrapper(KeyEvent.KEYCODE_6, '6'));
			symbolicNameMap.put("KEYCODE_7", new KeyEventWrapper(KeyEvent.KEYCODE_7, '7'));
			symbolicNameMap.put("KEYCODE_8", new KeyEventWrapper(KeyEvent.KEYCODE_8, '8'));
			symbolicNameMap.put("KEYCODE_9", new KeyEventWrapper(KeyEvent.KEYCODE_9, '9'));
			symbolicNameMap.put("KEYCODE_STAR", new KeyEventWrapper(KeyEvent.KEYCODE_STAR, '*'));
			symbolicNameMap.put("KEYCODE_POUND", new KeyEventWrapper(KeyEvent.KEYCODE_POUND, '#'));
			symbolicNameMap.put("KEYCODE_DPAD_UP", new KeyEventWrapper(KeyEvent.KEYCODE_DPAD_UP));
			symbolicNameMap.put("KEYCODE_DPAD_DOWN", new KeyEventWrapper(KeyEvent.KEYCODE_DPAD_DOWN));
			symbolicNameMap.put("KEYCODE_DPAD_LEFT", new KeyEventWrapper(KeyEvent.KEYCODE_DPAD_LEFT));
			symbolicNameMap.put("KEYCODE_DPAD_RIGHT", new KeyEventWrapper(KeyEvent.KEYCODE_DPAD_RIGHT));
			symbolicNameMap.put("KEYCODE_DPAD_CENTER", new KeyEventWrapper(KeyEvent.KEYCODE_DPAD_CENTER));
			symbolicNameMap.put("KEYCODE_VOLUME_UP", new KeyEventWrapper(KeyEvent.KEYCODE_VOLUME_UP));
			symbolicNameMap.put("KEYCODE_VOLUME_DOWN", new KeyEventWrapper(KeyEvent.KEYCODE_VOLUME_DOWN));
			symbolicNameMap.put("KEYCODE_POWER", new KeyEventWrapper(KeyEvent.KEYCODE_POWER));
			symbolicNameMap.put("KEYCODE_CAMERA", new KeyEventWrapper(KeyEvent.KEYCODE_CAMERA));
			symbolicNameMap.put("KEYCODE_CLEAR", new KeyEventWrapper(KeyEvent.KEYCODE_CLEAR));
			symbolicNameMap.put("KEYCODE_A", new KeyEventWrapper(KeyEvent.KEYCODE_A, 'A'));
			symbolicNameMap.put("KEYCODE_B", new KeyEventWrapper(KeyEvent.KEYCODE_B, 'B'));
			symbolicNameMap.put("KEYCODE_C", new KeyEventWrapper(KeyEvent.KEYCODE_C, 'C'));
			symbolicNameMap.put("KEYCODE_D", new KeyEventWrapper(KeyEvent.KEYCODE_D, 'D'));
			symbolicNameMap.put("KEYCODE_E", new KeyEventWrapper(KeyEvent.KEYCODE_E, 'E'));
			symbolicNameMap.put("KEYCODE_F", new KeyEventWrapper(KeyEvent.KEYCODE_F, 'F'));
			symbolicNameMap.put("KEYCODE_G", new KeyEventWrapper(KeyEvent.KEYCODE_G, 'G'));
			symbolicNameMap.put("KEYCODE_H", new KeyEventWrapper(KeyEvent.KEYCODE_H, 'H'));
			symbolicNameMap.put("KEYCODE_I", new KeyEventWrapper(KeyEvent.KEYCODE_I, 'I'));
			symbolicNameMap.put("KEYCODE_J", new KeyEventWrapper(KeyEvent.KEYCODE_J, 'J'));
			symbolicNameMap.put("KEYCODE_K", new KeyEventWrapper(KeyEvent.KEYCODE_K, 'K'));
			symbolicNameMap.put("KEYCODE_L", new KeyEventWrapper(KeyEvent.KEYCODE_L, 'L'));
			symbolicNameMap.put("KEYCODE_M", new KeyEventWrapper(KeyEvent.KEYCODE_M, 'M'));
			symbolicNameMap.put("KEYCODE_N", new KeyEventWrapper(KeyEvent.KEYCODE_N, 'N'));
			symbolicNameMap.put("KEYCODE_O", new KeyEventWrapper(KeyEvent.KEYCODE_O, 'O'));
			symbolicNameMap.put("KEYCODE_P", new KeyEventWrapper(KeyEvent.KEYCODE_P, 'P'));
			symbolicNameMap.put("KEYCODE_Q", new KeyEventWrapper(KeyEvent.KEYCODE_Q, 'Q'));
			symbolicNameMap.put("KEYCODE_R", new KeyEventWrapper(KeyEvent.KEYCODE_R, 'R'));
			symbolicNameMap.put("KEYCODE_S", new KeyEventWrapper(KeyEvent.KEYCODE_S, 'S'));
			symbolicNameMap.put("KEYCODE_T", new KeyEventWrapper(KeyEvent.KEYCODE_T, 'T'));
			symbolicNameMap.put("KEYCODE_U", new KeyEventWrapper(KeyEvent.KEYCODE_U, 'U'));
			symbolicNameMap.put("KEYCODE_V", new KeyEventWrapper(KeyEvent.KEYCODE_V, 'V'));
			symbolicNameMap.put("KEYCODE_W", new KeyEventWrapper(KeyEvent.KEYCODE_W, 'W'));
			symbolicNameMap.put("KEYCODE_X", new KeyEventWrapper(KeyEvent.KEYCODE_X, 'X'));
			symbolicNameMap.put("KEYCODE_Y", new KeyEventWrapper(KeyEvent.KEYCODE_Y, 'Y'));
			symbolicNameMap.put("KEYCODE_Z", new KeyEventWrapper(KeyEvent.KEYCODE_Z, 'Z'));
			symbolicNameMap.put("KEYCODE_COMMA", new KeyEventWrapper(KeyEvent.KEYCODE_COMMA, ','));
			symbolicNameMap.put("KEYCODE_PERIOD", new KeyEventWrapper(KeyEvent.KEYCODE_PERIOD, '.'));
			symbolicNameMap.put("KEYCODE_ALT_LEFT", new KeyEventWrapper(KeyEvent.KEYCODE_ALT_LEFT));
			symbolicNameMap.put("KEYCODE_ALT_RIGHT", new KeyEventWrapper(KeyEvent.KEYCODE_ALT_RIGHT));
			symbolicNameMap.put("KEYCODE_SHIFT_LEFT", new KeyEventWrapper(KeyEvent.KEYCODE_SHIFT_LEFT));
			symbolicNameMap.put("KEYCODE_SHIFT_RIGHT", new KeyEventWrapper(KeyEvent.KEYCODE_SHIFT_RIGHT));
			// Tab and space carry whitespace characters, while ENTER and DEL below are stored with
			// '?'.
			symbolicNameMap.put("KEYCODE_TAB", new KeyEventWrapper(KeyEvent.KEYCODE_TAB, '\t'));
			symbolicNameMap.put("KEYCODE_SPACE", new KeyEventWrapper(KeyEvent.KEYCODE_SPACE, ' '));
			symbolicNameMap.put("KEYCODE_SYM", new KeyEventWrapper(KeyEvent.KEYCODE_SYM));
			symbolicNameMap.put("KEYCODE_EXPLORER", new KeyEventWrapper(KeyEvent.KEYCODE_EXPLORER));
			symbolicNameMap.put("KEYCODE_ENVELOPE", new KeyEventWrapper(KeyEvent.KEYCODE_ENVELOPE));
			symbolicNameMap.put("KEYCODE_ENTER", new KeyEventWrapper(KeyEvent.KEYCODE_ENTER));
			symbolicNameMap.put("KEYCODE_DEL", new KeyEventWrapper(KeyEvent.KEYCODE_DEL));
			symbolicNameMap.put("KEYCODE_GRAVE", new KeyEventWrapper(KeyEvent.KEYCODE_GRAVE, '`'));
			symbolicNameMap.put("KEYCODE_MINUS", new KeyEventWrapper(KeyEvent.KEYCODE_MINUS, '-'));
			symbolicNameMap.put("KEYCODE_EQUALS", new KeyEventWrapper(KeyEvent.KEYCODE_EQUALS, '='));
			symbolicNameMap.put("KEYCODE_LEFT_BRACKET", new KeyEventWrapper(KeyEvent.KEYCODE_LEFT_BRACKET, '['));
			symbolicNameMap.put("KEYCODE_RIGHT_BRACKET", new KeyEventWrapper(KeyEvent.KEYCODE_RIGHT_BRACKET, ']'));
			// Parentheses come from the numeric keypad codes, so '(' resolves to
			// KEYCODE_NUMPAD_LEFT_PAREN.
			symbolicNameMap.put("KEYCODE_NUMPAD_LEFT_PAREN", new KeyEventWrapper(KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN, '('));
			symbolicNameMap.put("KEYCODE_NUMPAD_RIGHT_PAREN", new KeyEventWrapper(KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN, ')'));
			symbolicNameMap.put("KEYCODE_BACKSLASH", new KeyEventWrapper(KeyEvent.KEYCODE_BACKSLASH, '\\'));
			symbolicNameMap.put("KEYCODE_SEMICOLON", new KeyEventWrapper(KeyEvent.KEYCODE_SEMICOLON, ';'));
			symbolicNameMap.put("KEYCODE_APOSTROPHE", new KeyEventWrapper(KeyEvent.KEYCODE_APOSTROPHE, '\''));
			symbolicNameMap.put("KEYCODE_SLASH", new KeyEventWrapper(KeyEvent.KEYCODE_SLASH, '/'));
			symbolicNameMap.put("KEYCODE_AT", new KeyEventWrapper(KeyEvent.KEYCODE_AT, '@'));
			symbolicNameMap.put("KEYCODE_NUM", new KeyEventWrapper(KeyEvent.KEYCODE_NUM));
			symbolicNameMap.put("KEYCODE_HEADSETHOOK", new KeyEventWrapper(KeyEvent.KEYCODE_HEADSETHOOK));
			symbolicNameMap.put("KEYCODE_FOCUS", new KeyEventWrapper(KeyEvent.KEYCODE_FOCUS));
	        // getSymbolicNameForChar('+') finds this entry and returns KEYCODE_PLUS.
	        symbolicNameMap.put("KEYCODE_PLUS", new KeyEventWrapper(KeyEvent.KEYCODE_PLUS, '+'));
	        symbolicNameMap.put("KEYCODE_MENU", new KeyEventWrapper(KeyEvent.KEYCODE_MENU));
	        symbolicNameMap.put("KEYCODE_NOTIFICATION", new KeyEventWrapper(KeyEvent.KEYCODE_NOTIFICATION));
	        symbolicNameMap.put("KEYCODE_SEARCH", new KeyEventWrapper(KeyEvent.KEYCODE_SEARCH));
	        symbolicNameMap.put("KEYCODE_MEDIA_PLAY_PAUSE", new KeyEventWrapper(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
	        symbolicNameMap.put("KEYCODE_MEDIA_STOP", new KeyEventWrapper(KeyEvent.KEYCODE_MEDIA_STOP));
	        symbolicNameMap.put("KEYCODE_MEDIA_NEXT", new KeyEventWrapper(KeyEvent.KEYCODE_MEDIA_NEXT));
	        symbolicNameMap.put("KEYCODE_MEDIA_PREVIOUS", new KeyEventWrapper(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
	        symbolicNameMap.put("KEYCODE_MEDIA_REWIND", new KeyEventWrapper(KeyEvent.KEYCODE_MEDIA_REWIND));
	        symbolicNameMap.put("KEYCODE_MEDIA_FAST_FORWARD", new KeyEventWrapper(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
	        symbolicNameMap.put("KEYCODE_MUTE", new KeyEventWrapper(KeyEvent.KEYCODE_MUTE));
		}
	}

	/**
	 * Pairs an Android key code with the character it prints, or '?' when it prints none. Both
	 * fields are set once in the constructor and only read afterwards.
	 */
	private static class KeyEventWrapper {
		private static final char UNKNOWN_PRINTABLE_CHAR = '?';

		private int keyCode;
		private char printableChar;

		public KeyEventWrapper(int theKeyCode, char thePrintableChar) {
			super();
			this.keyCode = theKeyCode;
			this.printableChar = thePrintableChar;
		}

		public KeyEventWrapper(int theKeyCode) {
			this(theKeyCode, UNKNOWN_PRINTABLE_CHAR);
		}

		int getKeyCode() {
			return keyCode;
		}

		char getPrintableChar() {
			return printableChar;
		}
	}	// End KeyEventWrapper class
}
