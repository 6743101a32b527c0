/*
 * Writes an audit entry where the running mode keeps it: the log in local server mode, the audit
 * table in cloud mode.
 */
package com.lanrarix.platform.account.audit;

import com.lanrarix.service.data.Database;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.WebServerContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Keeps audit entries: a row of the audit table in cloud mode, a log line in local server mode.
 */
public class AuditRecorder {

    private static final Logger logger = LogManager.getLogger(AuditRecorder.class);

    public static void record(AuditEntry entry) {
        if (!WebServerContext.isCloud()) {
            // Logs the entry's toString text, which carries the same fields as the table row.
            logger.info(entry);
            return;
        }
        try (Connection con = Database.getConnection();
             PreparedStatement ps = con.prepareStatement("insert into audit (user_id, time, short_msg, long_msg, "
                     + "is_error, unique_id, request_id, area, detail) values (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            Object[] values = entry.values();
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are numbered from 1, so value i binds to parameter i + 1.
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            // A failed insert is logged rather than thrown, so recording never interrupts the
            // caller.
            logger.error("Unable to record " + entry, e);
        }
    }
}
