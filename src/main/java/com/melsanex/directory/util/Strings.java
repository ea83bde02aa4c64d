/*
 * Static string helpers that cannot be instantiated: null/empty and blank tests, comparison of
 * dotted version strings, regex replace-all, and replacement of one character.
 */
package com.melsanex.directory.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Strings {

    private Strings() {
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * Blank means only characters that trim() strips, so "\t \n" counts as blank.
     */
    public static boolean isNullOrBlank(String string) {
        return isNullOrEmpty(string) || string.trim().length() == 0;
    }

    /**
     * Returns -1, 0 or 1. It walks segments to the first one whose text differs and compares that
     * pair as integers: "1.2.10" vs "1.2.9" stops at index 2 and gives 1. When one list is a
     * prefix of the other, the longer one wins: "1.2" vs "1.2.0" gives -1. A differing segment
     * that is not a decimal integer throws NumberFormatException.
     */
    public static int compareAsVersion(String v1, String v2) {
        String[] version1 = v1.split("\\.");
        String[] version2 = v2.split("\\.");

        int idx = 0;
        for (; idx < version1.length && idx < version2.length; idx++) {
            if (!version1[idx].equals(version2[idx])) {
                break;
            }
        }

        if (idx < version1.length && idx < version2.length) {
            int compare = (Integer.valueOf(version1[idx])).compareTo(Integer.valueOf(version2[idx]));
            return compare < 0 ? -1 : (compare == 0 ? 0 : 1);
        } else {
            if (version1.length < version2.length) {
                return -1;
            } else if (version1.length == version2.length) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * The replacement follows Matcher.appendReplacement rules, so $n means a group and backslash
     * escapes. If anything throws, the stack trace is printed and the text built so far is
     * returned, which is "" for an invalid pattern.
     */
    public static String replaceMatchingString(String input, String pattern, String replacement) {
        StringBuffer output = new StringBuffer();
        try {
            Pattern pat = Pattern.compile(pattern);
            Matcher m = pat.matcher(input);
            while (m.find()) {
                m.appendReplacement(output, replacement);
            }
            m.appendTail(output);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return output.toString();
    }

    /**
     * Returns input unchanged when it is null or blank, including whitespace-only, or when idx is
     * outside 0..length-1.
     */
    public static String replaceCharAt(String input, int idx, char c) {

        if (Strings.isNullOrBlank(input) || idx < 0 || idx >= input.length()) {
            return input;
        }

        char[] chups = input.toCharArray();
        chups[idx] = c;
        return String.valueOf(chups);
    }
}
