package com.lanrarix;

import com.lanrarix.service.data.Database;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recreates the schema in the test database and runs statements against it.
 */
public class TestDatabase {

    public static void reset() throws Exception {
        String schema;
        try (InputStream in = TestDatabase.class.getResourceAsStream("/schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--[^\n]*", "");
        }
        try (Connection con = Database.getConnection(); Statement st = con.createStatement()) {
            for (String sql : schema.split(";")) {
                Matcher m = Pattern.compile("create table (\\w+)").matcher(sql);
                if (m.find()) {
                    st.execute("drop table if exists " + m.group(1));
                    st.execute(sql);
                }
            }
        }
    }

    public static void execute(String sql, Object... params) throws SQLException {
        try (Connection con = Database.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    public static long count(String sql, Object... params) throws SQLException {
        try (Connection con = Database.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
