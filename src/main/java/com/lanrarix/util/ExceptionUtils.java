package com.lanrarix.util;

/**
 * Exception helpers.
 */
public class ExceptionUtils {

    /**
     * The innermost cause of the chain, or the throwable itself when it has none.
     */
    public static Throwable getRootCause(Throwable t) {
        Throwable root = t;
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
