package com.lanrarix.util;

/**
 * String helpers.
 */
public class StringUtilities {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Escapes the characters that XML parsing gives a meaning to, so the text can sit in an element
     * or an attribute. Null gives an empty string.
     */
    public static String escapeParsedXmlChars(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
