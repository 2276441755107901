/*
 * Serves SMS requests over HTTP. It either lists the marketed services a mobile number is not yet
 * subscribed to, or subscribes the number to one picked from that list by position. init looks up
 * the LUCKY_DIP DataSource and caches the marketed keywords, and each request borrows its own
 * connection; doGet hands over to doPost. Both paths read the number's current subscriptions,
 * remove those keywords from a copy of the cache, and query the services that remain in ServiceID
 * order. Because of this, the positions shown by getServiceToAdvertise are the same ones that
 * registerToSelectedNumber counts. The reply text becomes the response body.
 */
package com.taldaro.luckydip.web;

import com.taldaro.luckydip.api.NoSettingException;
import com.taldaro.util.SMSService;
import com.taldaro.util.Subscription;
import com.taldaro.util.Utils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class More
 * <p>
 * MORE or NEXT gets a numbered list of marketed services the number is not subscribed to. Any
 * other message is read as a pick from that list.
 */
public class More extends HttpServlet {
	private static final long serialVersionUID = 313423L;
	private DataSource ds;
	private Context initContext;
	/**
	 * Lists the number's subscriptions joined to their service row; callers read only the CMD
	 * keyword from each row.
	 */
	private final String SUBSCRIBED_QUERY = "SELECT @rowk := @rowk + 1 AS rown, ss.`CMD` as 'CMD', s.`ID`, s.`serviceid`, IFNULL(ss.`ContentName`,ss.`Description`) AS `ContentName` FROM `vas`.`subscription` s LEFT JOIN `vas`.`SMSService` ss ON ( s.`serviceid` = ss.`ServiceID` ), (SELECT @rowk := 0) r WHERE s.`msisdn` = ?";
	private final String ADVERT_QUERY_ = "SELECT @row := @row + 1 AS rown, ss.`CMD` as 'CMD', s.`ID`, s.`serviceid`, IFNULL(ss.`ContentName`,ss.`Description`) AS `ContentName` FROM `vas`.`subscription` s LEFT JOIN `vas`.`SMSService` ss ON ( s.`serviceid` = ss.`ServiceID` ), (SELECT @row := 0) r WHERE CMD in (?) ORDER BY CMD asc";
	/**
	 * <KWDS> is replaced by text, because IN needs one value per entry; an empty list is replaced
	 * by NULL, which matches no row. Rows come in ServiceID order, so a pick matches the listing.
	 */
	private final String ADVERT_QUERY = "SELECT s.`ServiceID`, IFNULL(s.`ContentName`,s.`Description`) AS `ContentName`, s.`serviceid` as 'serviceid', s.`CMD` as 'CMD' FROM `vas`.`SMSService` s WHERE CMD IN (<KWDS>) ORDER BY s.`ServiceID`";
    /**
     * Lowercased keywords filled once by init. Handlers remove entries only from their own copies,
     * so this shared list is not changed after startup.
     */
    private volatile ArrayList<String> marketed_keywords = new ArrayList<String>();
    private Logger logger = Logger.getLogger(More.class);

	/**
	 * Reads the comma-separated marketed_keywords setting, lowercased. A missing setting is only
	 * logged, which leaves the list empty; any other failure stops the servlet from starting.
	 */
	public void init() throws ServletException {
		// Get DataSource
		
		Connection conn = null; 
		try {
			initContext = new InitialContext();
			ds = (DataSource) initContext.lookup("java:/LUCKY_DIP");
			conn = getConn();
			// Lowercasing here matters because subscription CMDs are lowercased before they are
			// removed from the copies.
			String mk = Utils.getSetting("marketed_keywords", conn).toLowerCase();
			logger.debug("LUCKY_INITIALIZED String: mk"+mk);
			// Splits on commas only, so spaces stay part of a keyword: "a, b" gives "a" and " b".
			String[] mka = mk.split("[,]");
			for(String kw : mka) {
				marketed_keywords.add(kw);
			}
			logger.debug("LUCKY_INITIALIZED ArrayList: marketed_keywords"+marketed_keywords);
		} catch (NamingException e) {
			logger.error(e.getMessage(), e);
			throw new ServletException(e);
		} catch (SQLException e) {
			logger.error(e.getMessage(),e);
			throw new ServletException(e);
		} catch (NoSettingException e) {
			logger.error(e.getMessage(),e);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw new ServletException(e);
		}finally{
			// Runs on every path, so the connection is closed even when a ServletException is
			// thrown.
			try
			  {
			    if(conn != null) conn.close();
			  }catch(SQLException e) {
				  logger.error(e.getMessage(), e);
			  }
		}
	}



	/**
	 * @see Servlet#destroy()
	 */
	public void destroy() {
		logger.info("MORE: in Destroy");
		try {
			// A failure to close the naming context is only logged.
			initContext.close();
		} catch (NamingException e) {
			logger.error(e.getMessage(),e);
		}
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		Connection conn = null;
		ServletOutputStream sOutStream = null;
		// Taken before the try, so a failure here propagates as IOException before any connection
		// is borrowed.
		sOutStream = response.getOutputStream();
		try { 
			conn = getConn();
			// The echoed test value is HTML-escaped and written ahead of the reply in the same
			// body.
			if(request.getParameter("test")!=null) {
				sOutStream.write(("Broda: "+escapeHtml(request.getParameter("test"))).getBytes());
			}
			RequestObject ro = new RequestObject(request);
			String MSISDN = ro.getMsisdn();
			String MSG = ro.getMsg();
			String KEYWORD = ro.getKeyword(); 
			logger.info(">>>>>>>>>>>>>>>>>>>>>KEYWORD: ["+KEYWORD+"]");
			String reply = null;
			// MORE and NEXT match in any case. Any other keyword sends the whole message to
			// registerToSelectedNumber as a pick.
			if(KEYWORD.equalsIgnoreCase("MORE") || KEYWORD.equalsIgnoreCase("NEXT")) {
				// list the services that can be subscribed to
				logger.info("AGRRRRRR!!");
				reply = getServiceToAdvertise(conn, MSISDN);
				logger.info("AGRRRRRR!! reply: "+reply);
				sOutStream.write(reply.getBytes());
			}else {
				reply = registerToSelectedNumber(conn, MSISDN, MSG);
				sOutStream.write(reply.getBytes());
			}
		} catch (Exception e) {
			// The body holds whatever was written before the failure.
			logger.error(e.getMessage(), e);
		} finally {
			// Closes the stream and connection however the handling above ended.
			if (sOutStream != null)
				sOutStream.close();
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
		}
	}



	/**
	 * Turns a reply such as "SUB 2" or "2" into the second listed service and subscribes the
	 * number to it. It returns that service's subscription text, or the sorry text on any failure.
	 */
	private String registerToSelectedNumber(Connection conn, String msisdn,
			String keyword) {
		logger.info("PREKW: "+keyword);
		// Removes all whitespace first, so "SUB 2" becomes "SUB2". A leading "sub" in any case is
		// then split off, leaving "2".
		keyword = keyword.replaceAll("[\\s]", "");
		if(keyword.toLowerCase().startsWith("sub")) {
			keyword = keyword.toLowerCase().split("sub", -1)[1];
		}
		logger.info("POSTKW: "+keyword);
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String msg = "";
		try {
			pstmt = conn.prepareStatement(SUBSCRIBED_QUERY);
			pstmt.setString(1, msisdn);
			rs = pstmt.executeQuery();
			String subscribed_to = "";
			ArrayList<String> arl = new ArrayList<String>(this.marketed_keywords);
			logger.info("marketed_keywords_cache: "+marketed_keywords);
			while (rs.next()) {
				String kw = rs.getString("CMD").toLowerCase();
				// subscribed_to is only logged; the removal below is what shapes the list.
				subscribed_to += kw+ (rs.isLast() ? "" : ",");
				// remove drops only the first matching entry, so a keyword repeated in the setting
				// would still be listed once.
				arl.remove(kw);
			}
			logger.info(msisdn+"subscribed_to: ["+subscribed_to+"] to advertise: "+arl);
			rs.close();
			pstmt.close();

			// Quotes each keyword and puts commas between them, leaving none after the last: [a,
			// b] becomes 'a','b'.
			int i = arl.size(); int x = 0;
			Iterator<String> it = arl.iterator();
			String to_subscribed_to = "";
			while(it.hasNext()) {
				String kw = it.next();
				to_subscribed_to += "'"+kw+"'"+( (i == x+1) ? "" : ",");
				x++;
			}

			logger.info(">>>>>>>>to subscribeTo: "+to_subscribed_to);
			String sql = ADVERT_QUERY.replaceAll("<KWDS>", to_subscribed_to.isEmpty() ? "NULL" : to_subscribed_to);
			logger.debug(":::::::::::::sql::::::: "+sql);
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			x = 0;
			
			// -1 stands for no chosen service unless the loop below stops on a matching row.
			int serviceIDToSubscribe = -1;
			while (rs.next()) {
				// Counts rows from 1, as the menu does. With pick 2 and three rows, the loop
				// breaks at the second row with x = 2 and keeps that row's serviceid.
				int post = ++x;
				serviceIDToSubscribe = rs.getInt("serviceid");
				logger.info("MOREMOREMORE:::::::::(break at :"+keyword+")::::::::"+post+ " "+rs.getString("ContentName")+ " ("+serviceIDToSubscribe+") CMD:("+rs.getString("CMD")+")");
				// Non-numeric text throws and yields the sorry reply.
				if(post == Integer.valueOf(keyword)) {
					logger.info("we found the service we want to subscribe: MOREMOREMORE:::::::::(break at :"+keyword+")::::::::"+post+ " "+rs.getString("ContentName")+ " ("+serviceIDToSubscribe+") CMD:("+rs.getString("CMD")+")");
					break;
				}
					
			}
			// A pick that matches no listed position selects no service.
			if (x != Integer.valueOf(keyword)) serviceIDToSubscribe = -1;
			// A null service, like a failed subscribe, gives the sorry reply.
			SMSService smsservice = Subscription.getSMSServiceFromServiceid(conn, serviceIDToSubscribe);
			if(smsservice!=null) {
				logger.info(">>>>>>>>smsservice.toString() "+smsservice.toString());
				logger.info(">>>>>>>>serviceIDToSubscribe::::: "+serviceIDToSubscribe);
				boolean success = Subscription.subscripe(conn, msisdn, smsservice.getServiceid(), null);
				if(success) {
					// The reply is the chosen service's own subscription text.
					msg = smsservice.getSubscription_text();
				}else {
					msg = "Sorry, problem occurred please try again.";
				}
			}else {
				msg = "Sorry, problem occurred please try again.";
			}
		} catch (Exception e) {
			// SQL and lookup failures end in the same sorry reply as a bad pick.
			logger.error(e.getMessage(),e);
			msg = "Sorry, problem occurred please try again.";
		} finally {
			// Closes whichever result set and statement are current, which is the second query's
			// unless the failure came earlier.
			try
			  {
			    if(rs != null) rs.close();
			  }catch(Exception e) {
				  logger.error(e.getMessage(), e);
			  }
			  try
			  {
			    if(pstmt != null) pstmt.close();
			  }catch(Exception e) {
				  logger.error(e.getMessage(), e);
			  }
		}
		return msg;
	}

	/**
	 * Builds the numbered menu. With services A and B left, it returns "1. A", "2. B" and "REPLY
	 * number of desired service" on separate lines.
	 */
	private String getServiceToAdvertise(Connection conn, String msisdn ) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String msg = "";
		try {
			pstmt = conn.prepareStatement(SUBSCRIBED_QUERY);
			pstmt.setString(1, msisdn);
			rs = pstmt.executeQuery();
			String subscribed_to = "";
			ArrayList<String> arl = new ArrayList<String>(this.marketed_keywords);

			while (rs.next()) {
				// Lowercased to match the cached entries, as in registerToSelectedNumber.
				String kw = rs.getString("CMD").toLowerCase();
				subscribed_to += kw+ (rs.isLast() ? "" : ",");
				arl.remove(kw);
			}
			logger.info(msisdn+"subscribed_to: ["+subscribed_to+"] to advertise: "+arl);
			rs.close();
			pstmt.close();

			int i = arl.size(); int x = 0;
			Iterator<String> it = arl.iterator();
			String to_subscribed_to = "";
			while(it.hasNext()) {
				String kw = it.next();
				to_subscribed_to += "'"+kw+"'"+( (i == x+1) ? "" : ",");
				x++;
			}

			logger.info(">>>>>>>>to subscribeTo: "+to_subscribed_to);
			String sql = ADVERT_QUERY.replaceAll("<KWDS>", to_subscribed_to.isEmpty() ? "NULL" : to_subscribed_to);
			logger.debug(":::::::::::::sql::::::: "+sql);
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			x = 0;
			
			while (rs.next()) 
				msg += ++x +". " +rs.getString("ContentName")+'\n';
			// With no services left, only this instruction line is returned.
			msg += "REPLY number of desired service";
		} catch (Exception e) {
			// On failure the text built so far is returned, which is empty if the error came
			// before the listing.
			logger.error(e.getMessage(),e);
		} finally {
			try
			  {
			    if(rs != null) rs.close();
			  }catch(Exception e) {
				  logger.error(e.getMessage(), e);
			  }
			  try
			  {
			    if(pstmt != null) pstmt.close();
			  }catch(Exception e) {
				  logger.error(e.getMessage(), e);
			  }
		}
		return msg;
	}
	
	/**
	 * Requires init to have set ds. Each caller closes the connection it gets.
	 */
	public Connection getConn() throws SQLException {
		return ds.getConnection();
	}

	/**
	 * Escapes the five HTML-special characters: "<b>" becomes "&lt;b&gt;".
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
