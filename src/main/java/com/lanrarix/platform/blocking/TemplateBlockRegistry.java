/*
 * Keeps an in-memory set of blocked MD5s, filled by register and read by
 * TemplateBlocklist.isBlocked; it lasts only as long as the process.
 */
package com.lanrarix.platform.blocking;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The templates (by MD5 of the original) this process has blocked.
 */
public class TemplateBlockRegistry {

    private static final Logger logger = LogManager.getLogger(TemplateBlockRegistry.class);
    /**
     * A concurrent set, so threads may register and check at once. Registering the same MD5 twice
     * leaves one entry but logs twice.
     */
    private static final Set<String> blocked = ConcurrentHashMap.newKeySet();

    public static void register(long userId, String path, String md5, String host) {
        blocked.add(md5);
        logger.warn("Template blocked: user=" + userId + " path=" + path + " md5=" + md5 + " host=" + host);
    }

    public static boolean isRegistered(String md5) {
        return blocked.contains(md5);
    }
}
