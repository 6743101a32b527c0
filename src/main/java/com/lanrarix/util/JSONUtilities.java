package com.lanrarix.util;

/**
 * JSON helpers.
 */
public class JSONUtilities {

    /**
     * True when the text opens more objects, arrays or strings than it closes, as a body cut off in
     * transit does.
     */
    public static boolean isJSONTruncated(String json) {
        if (json == null) {
            return false;
        }
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            }
        }
        return inString || depth > 0;
    }
}
