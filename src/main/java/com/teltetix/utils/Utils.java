/*
 * Joins the strings with the separator; an empty list gives an empty string.
 */
package com.teltetix.utils;

import java.util.List;

public class Utils {
    public static String concatStringsWithSeparator(List<String> strings, String separator) {
        return String.join(separator, strings);
    }
}
