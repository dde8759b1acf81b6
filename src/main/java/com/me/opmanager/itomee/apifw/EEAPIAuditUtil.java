/*
 * Writes audit rows for multi-probe requests into two tables over JDBC and returns each new row's
 * generated id. Every insert shares one connection, which is opened on first use from the URL
 * property; at that point the classpath script /ee-api-audit.sql runs once to set up the tables. A
 * detail row is tied to its master row only through the auditId that its caller passes.
 */
package com.me.opmanager.itomee.apifw;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Master and detail audits of persisted multi-probe requests. The JDBC URL comes from the system
 * property ee.audit.db.url; by default an embedded H2 database in the working folder.
 */
public class EEAPIAuditUtil {
    private static Connection connection;

    /**
     * Synchronized so that two first callers cannot both open a connection and run the script
     * twice. The URL property is read only here, so changing it later has no effect.
     */
    private static synchronized Connection getConnection() throws SQLException, IOException {
        if (connection == null) {
            connection = DriverManager.getConnection(System.getProperty("ee.audit.db.url", "jdbc:h2:./ee-api-audit"));
            try (InputStream in = EEAPIAuditUtil.class.getResourceAsStream("/ee-api-audit.sql");
                 Statement statement = connection.createStatement()) {
                statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    public static long createMasterAudit(String moduleType, String requestURI, String userName, int probeCount) throws Exception {
        return insert("INSERT INTO EE_API_MASTER_AUDIT (MODULE_TYPE, REQUEST_URI, USER_NAME, PROBE_COUNT) VALUES (?, ?, ?, ?)",
                moduleType, requestURI, userName, probeCount);
    }

    public static long createDetailAudit(long auditId, String probeName, String status) throws Exception {
        return insert("INSERT INTO EE_API_DETAIL_AUDIT (AUDIT_ID, PROBE_NAME, STATUS) VALUES (?, ?, ?)", auditId, probeName, status);
    }

    /** Inserts one row and returns its generated id. */
    private static synchronized long insert(String sql, Object... values) throws Exception {
        // Takes the same class lock as getConnection, so statements on the shared connection never
        // overlap.
        try (PreparedStatement statement = getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are 1-based: values[0] binds the first ?, so the values must
                // come in column order.
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }
}
