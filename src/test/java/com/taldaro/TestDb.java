package com.taldaro;

import com.taldaro.luckydip.RandomNumgerGenerator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The local MariaDB as luckydip.properties names it (constr); the tests empty the tables they use.
 */
public class TestDb {

	public static String url() {
		return RandomNumgerGenerator.getPropertyFile("luckydip.properties").getProperty("constr");
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(url());
	}

	public static void exec(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement pstmt = prepare(conn, sql, params)) {
			pstmt.executeUpdate();
		}
	}

	/** The first column of the first row, as text; null when there is no row. */
	public static String value(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement pstmt = prepare(conn, sql, params); ResultSet rs = pstmt.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static int count(Connection conn, String sql, Object... params) throws SQLException {
		return Integer.parseInt(value(conn, sql, params));
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			pstmt.setObject(i + 1, params[i]);
		}
		return pstmt;
	}

	/** vas.SMSService holds NEWS, SPORT and JOKES as services 1 to 3, and no one is subscribed. */
	public static void services(Connection conn) throws SQLException {
		exec(conn, "DELETE FROM vas.subscription");
		exec(conn, "DELETE FROM vas.SMSService");
		String[][] rows = { { "1", "NEWS", "Daily news" }, { "2", "SPORT", "Sport scores" }, { "3", "JOKES", "Jokes" } };
		for (String[] row : rows) {
			exec(conn, "INSERT INTO vas.SMSService(ServiceID,CMD,ContentName,SubscriptionText) VALUES(?,?,?,?)",
					Integer.valueOf(row[0]), row[1], row[2], "You are subscribed to " + row[2]);
		}
	}
}
