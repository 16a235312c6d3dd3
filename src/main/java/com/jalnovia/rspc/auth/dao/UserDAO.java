/*
 * Writes a user's password to the users table with prepared statements on a connection the caller
 * owns, each method returning whether at least one row changed.
 */
package com.jalnovia.rspc.auth.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UserDAO {

    public boolean updateByUsername(Connection conn, String username, String password) throws SQLException {
        // Arguments are passed in placeholder order, so the password comes before the username
        // here.
        return execute(conn, "UPDATE users SET password = ? WHERE username = ?", password, username);
    }

    public boolean insertByUsername(Connection conn, String username, String password) throws SQLException {
        return execute(conn, "INSERT INTO users (username, password) VALUES (?, ?)", username, password);
    }

    private boolean execute(Connection conn, String sql, String first, String second) throws SQLException {
        // Only the statement is closed here; the connection, and any commit it needs, stay with
        // the caller.
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setString(1, first);
            statement.setString(2, second);
            return statement.executeUpdate() > 0;
        }
    }
}
