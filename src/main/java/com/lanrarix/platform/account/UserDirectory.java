package com.lanrarix.platform.account;

import com.lanrarix.service.data.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Finds cloud accounts in the users table.
 */
public class UserDirectory {

    /**
     * @return the account for the key, or an invalid session when no account has it
     */
    public static ApiSession lookupUser(String accessKey) {
        ApiSession user = findByAccessKey(accessKey);
        return user != null ? user : new ApiSession(false, "Invalid accessKey", true);
    }

    /**
     * @return the account for the key, or null when no account has it
     */
    public static ApiSession findByAccessKey(String accessKey) {
        return find("access_key", accessKey);
    }

    /**
     * @return the account with the id, or an invalid, disabled session when there is none
     */
    public static ApiSession lookupUserById(long id) {
        ApiSession user = find("id", id);
        return user != null ? user : new ApiSession(false, "Unknown account", false);
    }

    private static ApiSession find(String column, Object value) {
        if (value == null) {
            return null;
        }
        try (Connection con = Database.getConnection();
             PreparedStatement ps = con.prepareStatement("select * from users where " + column + " = ?")) {
            ps.setObject(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                long tenant = rs.getLong("tenant_id");
                Long tenantId = rs.wasNull() ? null : tenant;
                int max = rs.getInt("max_concurrent_renders");
                Integer maxConcurrentRenders = rs.wasNull() ? null : max;
                return new ApiSession(rs.getString("first_name"), rs.getString("last_name"), rs.getLong("id"),
                        rs.getString("email"), rs.getLong("primary_id"), null, rs.getString("access_key"),
                        rs.getBoolean("enabled"), null, rs.getString("disabled_reason"),
                        rs.getBoolean("sub_account"), tenantId, true,
                        rs.getBoolean("capture_enabled"), "<<", ">>", null, false, null, false,
                        rs.getBoolean("external_image_urls_allowed"), null, null, rs.getString("resource_whitelist"),
                        maxConcurrentRenders, null, null);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to read the account", e);
        }
    }
}
