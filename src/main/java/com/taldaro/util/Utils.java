/*
 * Static helpers run one prepared statement each on a Connection the caller passes in. The setting
 * readers fail loudly on a missing key, and the setting writer does not. Message lookups turn
 * every SQL failure and every missing row into a MessageNotSetException.
 */
package com.taldaro.util;

import com.taldaro.luckydip.api.MessageNotSetException;
import com.taldaro.luckydip.api.MessageType;
import com.taldaro.luckydip.api.NoSettingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes lucky_dip.settings and reads lucky_dip.messages. The caller owns the
 * Connection.
 */
public class Utils {

	/**
	 * Closing the statement in finally also closes its ResultSet, on the found path and on the
	 * throw path alike.
	 */
	public static String getSetting(String key, Connection conn) throws SQLException, NoSettingException {
		PreparedStatement pstmt = conn.prepareStatement("SELECT `value` FROM `lucky_dip`.`settings` WHERE `key`=?");
		try {
			pstmt.setString(1, key);
			ResultSet rs = pstmt.executeQuery();
			if (!rs.next()) {
				throw new NoSettingException("Setting [" + key + "] not found");
			}
			return rs.getString("value");
		} finally {
			pstmt.close();
		}
	}

	/**
	 * Only updates an existing row. An unknown key matches zero rows and returns quietly without
	 * inserting anything.
	 */
	public static void setSetting(String key, String value, Connection conn) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement("UPDATE `lucky_dip`.`settings` SET `value`=? WHERE `key`=?");
		try {
			pstmt.setString(1, value);
			pstmt.setString(2, key);
			pstmt.executeUpdate();
		} finally {
			pstmt.close();
		}
	}

	/**
	 * The row is matched by the enum constant's name() text plus the number, so WINNER_TEXT and 1
	 * select type 'WINNER_TEXT', number 1.
	 */
	public static String getMessage(MessageType type, int number, Connection conn) throws MessageNotSetException {
		// Starts as null so that finally can tell whether prepareStatement itself failed before
		// closing.
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("SELECT `message` FROM `lucky_dip`.`messages` WHERE `type`=? AND `number`=?");
			pstmt.setString(1, type.name());
			pstmt.setInt(2, number);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				return rs.getString("message");
			}
		} catch (SQLException e) {
			// SQL errors are reported as MessageNotSetException carrying the type and number, so
			// callers handle one exception type.
			throw new MessageNotSetException(type + " " + number + ": " + e.getMessage());
		} finally {
			try {
				if (pstmt != null) pstmt.close();
			} catch (SQLException ignored) {}
		}
		// Reached only when the query ran and returned no row.
		throw new MessageNotSetException("Message " + type + " " + number + " not set");
	}
}
