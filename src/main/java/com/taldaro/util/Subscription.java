/*
 * Reads service configuration from vas.SMSService and adds, removes and checks rows in
 * vas.subscription, each keyed by msisdn and serviceid. Every method uses the Connection it is
 * given and closes only its own statements and result sets, leaving the connection to the caller.
 * Keyword-based variants first look up the ServiceId whose lower-cased cmd equals the lower-cased
 * keyword, then reuse the serviceid logic. Most methods catch errors and fall back to null, "" or
 * false, while the keyword subscribe and unsubscribe variants let SQLException reach the caller.
 */
package com.taldaro.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class Subscription {
	static Logger log = Logger.getLogger(Subscription.class);

	public Subscription() throws SQLException {
	}

	private void finalizeME() {
	}

	/**
	 * Maps the first row whose CMD equals the keyword to an SMSService. Returns null when there is
	 * no row or any error occurs; the keyword is bound as a parameter.
	 */
	public static SMSService getSMSServiceFromKeyword(Connection conn, String keyword) {
		Statement stmt = null;
		ResultSet rs = null;
		
		SMSService smsservice = null;
		try {
			PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM `vas`.`SMSService` WHERE `CMD`=?");
			// Aliased to stmt so the shared finally block closes it.
			stmt = pstmt;
			pstmt.setString(1, keyword);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				smsservice = new SMSService();
				
				smsservice.setServiceid(rs.getInt("ServiceID")); 
				// setCmd also sets keyword, so both carry the CMD column.
				smsservice.setCmd(rs.getString("CMD")); 
				smsservice.setSubscription_text(rs.getString("SubscriptionText")); 
				smsservice.setTail_subscription_text(rs.getString("TailSubscriptionText"));
				
				log.debug("[MAMO NIGERIA: SMSService = " + smsservice.toString() + "] ");
			}
		} catch (Exception e) {e.printStackTrace();
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}

		return smsservice;
	}	
	/**
	 * Same mapping as the keyword lookup, selected by ServiceID; the int is concatenated into the
	 * SQL text.
	 */
	public static SMSService getSMSServiceFromServiceid(Connection conn, int serviceid) {
		Statement stmt = null;
		ResultSet rs = null;
		
		SMSService smsservice = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery("SELECT * FROM `vas`.`SMSService` WHERE `ServiceID`=" + serviceid);
			if (rs.next()) {
				smsservice = new SMSService();
				
				smsservice.setServiceid(rs.getInt("ServiceID")); 
				smsservice.setCmd(rs.getString("CMD")); 
				smsservice.setSubscription_text(rs.getString("SubscriptionText")); 
				smsservice.setTail_subscription_text(rs.getString("TailSubscriptionText"));
				
				log.debug("[MAMO NIGERIA: SMSService = " + smsservice.toString() + "] ");
			}
		} catch (Exception e) {e.printStackTrace();
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}

		return smsservice;
	}	
	/**
	 * Returns the trimmed TailSubscriptionText for the service, or "" when no row matches or the
	 * query fails.
	 */
	public static String getTailSubscriptionText(Connection conn, int serviceid) {
		String retval = "";
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery("SELECT `TailSubscriptionText` AS `str` FROM `vas`.`SMSService` WHERE `ServiceID`=" + serviceid);
			if (rs.next()) {
				retval = rs.getString("str").trim();
			}
		} catch (Exception e) {e.printStackTrace();
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}

		return retval;
	}

	/**
	 * True when vas.BlockPassiveSubscription holds any row for the msisdn; a query error is
	 * ignored and reads as not blocked.
	 */
	public static boolean passiveBlocked(Connection conn, String msisdn) {
		boolean retval = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement("SELECT `id` FROM `vas`.`BlockPassiveSubscription` WHERE `msisdn`=?");
			stmt.setString(1, msisdn);
			rs = stmt.executeQuery();
			if (rs.next()) {
				retval = true;
			}
		} catch (Exception e) {
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
		log.debug("passiveBlocked(" + msisdn + ") => " + retval);

		return retval;
	}

	/**
	 * Inserts only when no row exists yet for this msisdn and serviceid, and returns true once
	 * the insert has run. INSERT IGNORE keeps a duplicate from raising an error. Null
	 * parameters are stored as "".
	 */
	public static boolean subscripe(Connection conn, String msisdn, int serviceid, String parameters) throws SQLException {
		boolean retval = false;
		PreparedStatement stmt = null;
		PreparedStatement insert = null;
		
		try {
			if (parameters == null)
				parameters = "";
			// serviceid is an int, so it is concatenated into the SQL while msisdn is bound as a
			// parameter.
			stmt = conn.prepareStatement("select * from vas.subscription where msisdn=? and serviceid=" + serviceid);
			stmt.setString(1, msisdn);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next()) {
				insert = conn.prepareStatement("Insert ignore into vas.subscription(msisdn,serviceid,parameters,timestamp) values(?," + serviceid + ",?,now())");
				insert.setString(1, msisdn);
				insert.setString(2, parameters);
				insert.execute();
				retval = true;
				insert.close();
				log.debug("subscribed " + msisdn + " to " + serviceid);				
			}
			else
				log.debug(msisdn + " allready subscribed to " + serviceid);
			// Closed here on success; the finally block closes them again, which JDBC treats as a
			// no-op for an already closed statement.
			stmt.close();
			rs.close();
		} catch (Exception e) {
			// Errors are logged and false is returned instead of thrown, unless the insert already
			// ran, in which case true is returned.
			log.error("Exception while adding new subscription: " + e.getMessage(), e);			
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
			}
			try {
				insert.close();
			} catch (Exception e) {
			}
		}
		return retval;
	}

	/**
	 * Returns true only when a row existed and the delete ran; no matching row gives false without
	 * a delete.
	 */
	public boolean unsubscripe(Connection conn, String msisdn, int serviceid) throws SQLException {
		boolean retval = false;
		PreparedStatement stmt = null;
		PreparedStatement delete = null;

		try {
			stmt = conn.prepareStatement("select * from vas.subscription where msisdn=? and serviceid=" + serviceid);
			stmt.setString(1, msisdn);

			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				delete = conn.prepareStatement("delete from vas.subscription where msisdn=? AND serviceid=" + serviceid);
				delete.setString(1, msisdn);
				delete.execute();
				retval = true;
				delete.close();
				log.debug("unsubscribed " + msisdn + " to " + serviceid);				
			}
			else
				log.debug(msisdn + " not subscribed to " + serviceid);
			stmt.close();
			rs.close();
		} catch (Exception e) {
			log.error("Exception while deleting subscription: " + e.getMessage(), e);			
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
			}
			try {
				delete.close();
			} catch (Exception e) {
			}
		}
		return retval;
	}

	/**
	 * Same as the static subscripe with the arguments reordered. finalizeME has an empty body, so
	 * the finally block does nothing further.
	 */
	public boolean subscripe(String msisdn, int serviceid, String parameters, Connection conn) throws SQLException {
		boolean retval = false;
		
		try {
			retval = subscripe(conn, msisdn, serviceid, parameters);
		} catch (Exception e) {
			log.error("Exception while adding new subscription: " + e.getMessage(), e);			
		} finally {
			finalizeME();
		}
		return retval;
	}

	/**
	 * Resolves the keyword case-insensitively by lower-casing it and comparing with lcase(cmd); an
	 * unknown keyword returns false without touching vas.subscription. A null keyword throws at
	 * toLowerCase, and SQL errors propagate since there is no catch.
	 */
	public boolean subscripe(String msisdn, String keyword, String parameters, Connection conn) throws SQLException {
		boolean retval = false;
		PreparedStatement stmt = null;

		try {
			stmt = conn.prepareStatement("Select * from vas.SMSService where lcase(cmd)=?");
			keyword = keyword.toLowerCase();
			if (parameters == null)
				parameters = "";

			stmt.setString(1, keyword);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				int serviceid = rs.getInt("ServiceId");
				// The lookup result set and statement are closed before delegating to the static
				// subscripe.
				rs.close();
				stmt.close();
				retval = subscripe(conn, msisdn, serviceid, parameters);
			} else {
				rs.close();
				stmt.close();
			}
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
			}
			finalizeME();
		}
		return retval;
	}

	public void unSubscripe(String msisdn, int serviceid, Connection conn) throws SQLException {
		try {
			// The boolean from unsubscripe is discarded, so callers cannot tell whether a row was
			// removed.
			unsubscripe(conn, msisdn, serviceid);
		} finally {
			finalizeME();
		}
	}

	public void unSubscripe(String msisdn, String keyword, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		PreparedStatement delete = null;
		try {
			stmt = conn.prepareStatement("Select * from vas.SMSService where lcase(cmd)=?");
			keyword = keyword.toLowerCase();
			stmt.setString(1, keyword);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				int serviceid = rs.getInt("ServiceId");
				rs.close();
				// Unlike unsubscripe, this deletes directly without first checking that a
				// subscription exists, and reports nothing.
				delete = conn.prepareStatement("Delete from vas.subscription where msisdn=? and serviceid=" + serviceid);
				delete.setString(1, msisdn);
				delete.execute();
				delete.close();
				stmt.close();
			} else {
				rs.close();
				stmt.close();
			}
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
			}
			try {
				delete.close();
			} catch (Exception e) {
			}
			finalizeME();
		}
	}
	
	/**
	 * A non-blank substr request parameter, trimmed, overrides the SubscriptionText column. With
	 * no such parameter the column value is used, and "" covers no row or any error.
	 */
	public String getSubscribedText(Connection conn, int serviceid, HttpServletRequest request) {
		String retval = "";
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (request.getParameter("substr") != null	&& request.getParameter("substr").trim().length() > 0) {
				retval = request.getParameter("substr").trim();
			} else {
				stmt = conn.createStatement();
				rs = stmt.executeQuery("SELECT `SubscriptionText` AS `str` FROM `vas`.`SMSService` WHERE `ServiceID`=" + serviceid);
				if (rs.next()) {
					retval = rs.getString("str").trim();
				}
			}
		} catch (Exception e) {} finally {
			try {rs.close();} catch (Exception e) {}
			try {stmt.close();} catch (Exception e) {}
		}
		return retval;
	}

	public String getUnsubscribedText(Connection conn, HttpServletRequest request) {
		String retval = "";
		// Text comes only from the unsubstr request parameter; it is "" when that is missing or
		// blank.
		if (request.getParameter("unsubstr") != null && request.getParameter("unsubstr").trim().length() > 0) {
			retval = request.getParameter("unsubstr").trim();
		}
		return retval;
	}

	public String getAllreadySubscribedText(Connection conn, int serviceid, HttpServletRequest request) {
		String retval = "";
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			// Reads the AlreadySubscribed column for the service, trimmed; "" when no row matches
			// or the query fails.
			rs = stmt.executeQuery("SELECT `AlreadySubscribed` AS `str` FROM `vas`.`SMSService` WHERE `ServiceID`=" + serviceid);
			if (rs.next()) {
				retval = rs.getString("str").trim();
			}
		} catch (Exception e) {} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
		return retval;
	}
	
	
	public static boolean isSubscribed(String msisdn, int serviceid,
			Connection conn) {
		// A serviceid of -1 answers false at once without a query.
		if(serviceid == -1) {
			return false; 
		}
			
		PreparedStatement stmt = null;
		ResultSet rs = null;

		boolean isSubscribed = false;
		try {
			stmt = conn.prepareStatement("select * from vas.subscription where msisdn=? and serviceid="
					+ serviceid);
			stmt.setString(1, msisdn);

			rs = stmt.executeQuery();
			// Any matching row counts as subscribed; errors are logged and leave the answer false.
			if (rs.next()) {
				isSubscribed = true;
			}
			log.debug(" msisdn " + msisdn + " is "
					+ (isSubscribed ? "" : "NOT") + " subscribed to serviceid ["
					+ serviceid + "]");

		} catch (Exception e) {
			log.error("Exception while adding new subscription: "
					+ e.getMessage(), e);

		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}

			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}

		return isSubscribed;
	}	
}
