/*
 * Decides whether template blocking applies and keeps the record of blocked templates, keyed by
 * the MD5 of the original. isBlocked consults the in-process TemplateBlockRegistry before the
 * template_blocks table, while block writes only the table.
 */
package com.lanrarix.platform.account;

import com.lanrarix.platform.blocking.TemplateBlockRegistry;
import com.lanrarix.service.data.Database;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.init.ServiceProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Templates refused because a render of them timed out (template_blocks, by MD5 of the original).
 * Kept in cloud mode, unless the render.blocklist.enabled setting is false.
 */
public class TemplateBlocklist {

    public static boolean isEnabled() {
        return WebServerContext.isCloud() && ServiceProperties.getBoolean("render.blocklist.enabled", true);
    }

    public static boolean isBlocked(String md5) throws SQLException {
        // A hit in this process's registry answers without a database round trip.
        if (TemplateBlockRegistry.isRegistered(md5)) {
            return true;
        }
        try (Connection con = Database.getConnection();
             PreparedStatement ps = con.prepareStatement("select count(*) from template_blocks where md5 = ?")) {
            ps.setString(1, md5);
            try (ResultSet rs = ps.executeQuery()) {
                // Counting instead of fetching a row means duplicate rows for the same MD5, which
                // block can add, still give a single yes.
                return rs.next() && rs.getLong(1) > 0;
            }
        }
    }

    public static void block(long userId, String path, String md5, String host) throws SQLException {
        try (Connection con = Database.getConnection();
             PreparedStatement ps = con.prepareStatement(
                     "insert into template_blocks (user_id, path, md5, host, time) values (?, ?, ?, ?, ?)")) {
            ps.setLong(1, userId);
            ps.setString(2, path);
            ps.setString(3, md5);
            ps.setString(4, host);
            // The time column holds milliseconds since the epoch.
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }
}
