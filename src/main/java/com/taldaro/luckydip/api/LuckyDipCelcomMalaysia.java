/*
 * Serves a subscriber's lucky-dip request. It checks the test list and subscription, keeps a
 * cached count of today's usable tickets, draws a random usable ticket from the current hour, and
 * records it in used_tickets while marking it unusable. It then builds the reply from the ticket
 * number and winner or loser text, and adds an air_responses row for a logged winner.
 * tickets_count is shared between calls and guarded by a one-permit semaphore; test_msisdns and
 * the getTicket statement are cached on first use. sendTicketSMSUsingSMPPToSend queues the reply
 * in SMPPToSend, and main times ten requests.
 */
package com.taldaro.luckydip.api;

import com.taldaro.luckydip.entities.Ticket;
import com.taldaro.util.StopWatch;
import com.taldaro.util.Subscription;
import com.taldaro.util.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Semaphore;

import javax.sql.DataSource;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class LuckyDipCelcomMalaysia extends Settings implements LuckyDipI{

	/**
	 * The inner query takes the first 10 rows by id among this hour's usable, non-winning tickets;
	 * the outer query picks one of those at random.
	 */
	private static final String	BIASED_TICKET_QUERY				= "SELECT * FROM (SELECT * FROM `"
																		+ DATABASE
																		+ "`.`ticket` WHERE `usable`=1  AND winning=0 AND `date` between DATE_FORMAT(NOW(),'%Y-%m-%d %H:00:00') and DATE_FORMAT(NOW(),'%Y-%m-%d %H:59:59') ORDER BY id " +
																		" LIMIT 10) a ORDER BY RAND() LIMIT 1";

	/**
	 * Same as BIASED_TICKET_QUERY, but winning tickets are not excluded.
	 */
	private static final String	NON_BIASED_TICKET_QUERY			= "SELECT * FROM (SELECT * FROM `"
																		+ DATABASE
																		+ "`.`ticket` WHERE `usable`=1  AND `date` between DATE_FORMAT(NOW(),'%Y-%m-%d %H:00:00') and DATE_FORMAT(NOW(),'%Y-%m-%d %H:59:59') ORDER BY id " +
																		" LIMIT 10) b ORDER BY RAND() LIMIT 1";
	
	/**
	 * The random id is min(id) + ROUND(RAND() * (max(id) - min(id))) over this hour's usable tickets.
	 * The result need not match a row, so the lookup by id in getTicket can come back empty.
	 */
	private static final String	NON_BIASED_RANDOM_TICKET_ID_RETRIEVAL_QUERY		= "SELECT  IFNULL(NULLIF(min(id)+ROUND(RAND() * ((max(id)+1)-(min(id))-1)),0),max(id)) as id FROM `lucky_dip`.`ticket` WHERE `date` between DATE_FORMAT(NOW(),'%Y-%m-%d %H:00:00') and DATE_FORMAT(NOW(),'%Y-%m-%d %H:59:59') AND `usable`=1";
	/**
	 * Same random-id formula, limited to losing tickets. For example, with min 100, max 110 and
	 * RAND 0.37 the id is 100 + ROUND(3.7) = 104.
	 */
	private static final String	BIASED_TO_LOSE_RANDOM_TICKET_ID_RETRIEVAL_QUERY	= "SELECT  IFNULL(NULLIF(min(id)+ROUND(RAND() * ((max(id)+1)-(min(id))-1)),0),max(id)) as id FROM `lucky_dip`.`ticket` WHERE `date` between DATE_FORMAT(NOW(),'%Y-%m-%d %H:00:00') and DATE_FORMAT(NOW(),'%Y-%m-%d %H:59:59') AND `usable`=1 AND winning=0";
	/**
	 * Same random-id formula, limited to winning tickets.
	 */
	private static final String	BIASED_TO_WIN_RANDOM_TICKET_ID_RETRIEVAL_QUERY	= "SELECT  IFNULL(NULLIF(min(id)+ROUND(RAND() * ((max(id)+1)-(min(id))-1)),0),max(id)) as id FROM `lucky_dip`.`ticket` WHERE `date` between DATE_FORMAT(NOW(),'%Y-%m-%d %H:00:00') and DATE_FORMAT(NOW(),'%Y-%m-%d %H:59:59') AND `usable`=1 AND winning=1";
	
	
	private static final String	PNT								= "<PNT>";
	/**
	 * Passed to sendAlarm when fewer than 100 usable tickets remain today.
	 */
	private static final int	CREATE_MORE_TICKETS				= 0;
	private static Logger	  logger					= Logger.getLogger(LuckyDipCelcomMalaysia.class);
	private String	connection_string		= null;
	private DataSource		  ds						= null;
	private Connection		  conn						= null;
	/**
	 * Also requires usable=1, so a drawn id whose ticket was used in the meantime returns no row.
	 */
	private String	TICKET_RETRIEVAL_WITH_IDQUERY		= "SELECT * FROM `"+ DATABASE + "`.`ticket` WHERE `id`=? AND `usable`=1";
	private final String		TICKET_TAG				= "<TICKET_NUMBER>";
	/**
	 * The tag followed by a space: replacing the tag gives "<ticket number> " ahead of the message
	 * text.
	 */
	private final String		TICKET_PREFIX			= TICKET_TAG + " ";
	private static final StopWatch	watch					= new StopWatch();
	private PreparedStatement getTicket = null;
	/**
	 * Period of the count cache: the database is consulted when the count is a multiple of this
	 * value, and the count is written back at the same points.
	 */
	private volatile int	cache_count				= 100;
	/**
	 * Starts at 0, and 0 % 100 is 0, so the first getTicketCount(conn) always reads from the
	 * database.
	 */
	private int				tickets_count			= 0;
	/**
	 * One permit, fair ordering: acts as a lock around every read and write of tickets_count.
	 */
	private Semaphore		sem						= new Semaphore(1, true);
	private String			test_msisdns			= null;
	private Calendar		calNow					= Calendar.getInstance();
	private Date			expiryDate;
	
	/**
	 * Returns -1 if the thread is interrupted while waiting for the permit.
	 */
	public int getTicketCount(){
		int c = -1;
		try{
			sem.acquire();
			c = tickets_count;
			sem.release();
		} catch(InterruptedException e){
			logger.error(e.getMessage(), e);
		}
		return c;
	}

	/**
	 * If interrupted before acquiring the permit, the count stays unchanged and the interruption
	 * is only logged.
	 */
	public void decreaseTicketCount(){
		try {
			sem.acquire();
			tickets_count--;
			sem.release();
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	public void setTicketCount(int val){
		try {
			sem.acquire();
			tickets_count = val;
			sem.release();
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	public LuckyDipCelcomMalaysia() {
		//default 5000 days
		calNow.add(Calendar.DATE, 5000);
		expiryDate = calNow.getTime();
	}
	
	/**
	 * Prepares the id lookup only once, but re-reads test_msisdns on every call; if the setting is
	 * absent, the previous value is kept.
	 */
	private void initialize(Connection connection) {
		try {
			if(getTicket==null)
				getTicket = connection.prepareStatement(TICKET_RETRIEVAL_WITH_IDQUERY);
			test_msisdns = Utils.getSetting("test_msisdns", connection);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		catch (NoSettingException e) {
			e.printStackTrace();
		}
	}
	
	public LuckyDipCelcomMalaysia(DataSource dataSource) {
		ds = dataSource;
	}
	
	public LuckyDipCelcomMalaysia(String connectionString) {
		this.connection_string = connectionString;
	}
	
	@Override
	public String getTailSMS(String msisdn,int serviceid,Connection conn) {
		// Lazy load of the test list. On any failure it stays null, and then no msisdn filtering
		// happens.
		if(test_msisdns==null){
			try {
				test_msisdns = Utils.getSetting("test_msisdns", conn);
			} catch(Exception e2){
				log(e2);
			}
		}
		if(test_msisdns!=null){
			// A plain substring search in the raw setting text, so any msisdn that appears
			// anywhere inside the list passes.
			if(test_msisdns.indexOf(msisdn)==-1)
			{
				logger.info("MSISDN ["+msisdn+"] not allowed. Allowed are: "+test_msisdns);
				return null;
			}
		}
		if (!Subscription.isSubscribed(msisdn, serviceid, conn))
		{
			return null;
		}
		logger.debug("LUCKY_DIP msisdn["+msisdn+"] serviceid["+serviceid+"]");
		initialize(conn);
		// Uses the cached count where possible (see getTicketCount(Connection)). A count below 100
		// triggers sendAlarm.
		int available_tickets_today = getTicketCount(conn);
		if (available_tickets_today < 100) {
			sendAlarm(CREATE_MORE_TICKETS);
		}
		boolean daily_winners_quota_reached = false;
		// The flag is set false just above, so the draw always uses NO_BIAS.
		int BIAS_TYPE = (daily_winners_quota_reached ? BIASE_TO_LOSE : NO_BIAS);
		Ticket ticket = getTicket(BIAS_TYPE,conn);
		boolean logged = false;
		if (ticket != null) {
			logged = logTicket(ticket,msisdn,conn);
			if(logged){
				try {
					// The count only drops after logTicket has inserted the used_tickets row.
					this.decreaseTicketCount();
					int tc = this.getTicketCount();
					// With cache_count at 100, the count is written back whenever a logged ticket
					// brings it to a multiple of 100, for example 4900 and 4800.
					if ((tc % cache_count) == 0) {
						Utils.setSetting("ticket_count",
								String.valueOf(tc),conn);
					}
				}
				catch (Exception e1) {
					log(e1);
				}
			} 
		}
		// No ticket left to give this hour: nothing is sent.
		if (ticket == null) {
			return null;
		}
		String tailText = null;
		try{
			// Yields null if the winner or loser message is not configured, even though the ticket
			// was already logged. replaceAll treats '$' and '\' in the ticket number as
			// replacement syntax.
			tailText = (TICKET_PREFIX.replaceAll(TICKET_TAG, ticket.getTicket_number()) + getTailSMS(ticket,conn));
		}catch(MessageNotSetException e){
			log(e);
		}
		// Only a winner whose ticket was logged gets a prize.
		if (logged && ticket.isWinning()) {
			submitPrize(ticket, msisdn, conn);
		}
		return tailText;
	}
	
	private void sendAlarm(int createMoreTickets) {
	}
	
	/**
	 * Reads the database only when the in-memory count is a multiple of cache_count; otherwise it
	 * returns the memory value. For example, starting at 0 it counts 4950 from the table and
	 * stores it; the next call gives 4950 % 100 = 50 and returns 4950 directly.
	 */
	private int getTicketCount(Connection conn) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int ticketsCount = 0;
		boolean getFromdb = false;
		int comp = this.getTicketCount() % cache_count;
		if (comp == 0)
			getFromdb = true;
		else
			ticketsCount = this.getTicketCount();
		boolean cache_updated = false;
		if (getFromdb) {
			try {
				pstmt = conn.prepareStatement("SELECT if(`value`=CURDATE(),true,false) as 'cache_updated' FROM `"+DATABASE+"`.`settings` WHERE `key`='ticket_check_date'");
				rs = pstmt.executeQuery();
				if (rs.next())
					cache_updated = rs.getBoolean("cache_updated");
				// If today's check date is set and memory is positive, it trusts the stored
				// ticket_count setting and leaves memory unchanged. A non-numeric setting throws,
				// is logged, and the method returns 0, which triggers the alarm.
				if (cache_updated && this.getTicketCount() > 0)
					ticketsCount = Integer
							.valueOf(Utils.getSetting("ticket_count",conn));
				else {
					rs.close();
					pstmt.close();
					// Counts usable tickets for the whole day, while the draw queries use only the
					// current hour.
					pstmt = conn.prepareStatement("SELECT count(*) as 'c' FROM `"+DATABASE+"`.`ticket` WHERE DATE(date)=CURDATE() AND usable=1");
					rs = pstmt.executeQuery();
					if (rs.next()) {
						ticketsCount = rs.getInt("c");
						this.setTicketCount(ticketsCount);
					}
					rs.close();
					pstmt.close();
					// Stores the fresh count and then stamps ticket_check_date with today, so
					// later reads today can use the setting.
					pstmt = conn.prepareStatement("UPDATE `"+DATABASE+"`.`settings` SET `value`=? WHERE `key`='ticket_count'");
					pstmt.setString(1, String.valueOf(ticketsCount));
					pstmt.executeUpdate();
					rs.close();
					pstmt.close();
					pstmt = conn.prepareStatement("UPDATE `"+DATABASE+"`.`settings` SET `value`=CURDATE() WHERE `key`='ticket_check_date'");
					pstmt.executeUpdate();
				}
			} catch (Exception e) {
				log(e);
			} finally {
				try {
					if (rs != null)
						rs.close();
				} catch (SQLException e) {
				}
				try {
					if (pstmt != null)
						pstmt.close();
				} catch (SQLException e) {
				}
			}
		}
		return ticketsCount;
	}
	
	/**
	 * Counts today's winner rows in used_tickets, from midnight to 23:59:59, and compares them
	 * with the daily_winners_quota setting. Any exception leaves the result false.
	 */
	private boolean isQuotaReached(Connection conn) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean quota_reached = false;
		try {
			String query = " SELECT "+
					"   IF((count(ut.id)>=`s`.`value`),true,false) as 'quota_reached' "+
					"FROM "+
					"    `"+DATABASE+"`.`used_tickets` ut "+
					"JOIN "+
					"    `"+DATABASE+"`.`settings` s "+
					"WHERE "+
					"    `ut`.`winner`=1  AND "+
					"    `ut`.`timeStamp` between timestamp(DATE_SUB(CURRENT_DATE, INTERVAL "+0+" DAY)) AND ((CURRENT_DATE + INTERVAL 1 DAY) - INTERVAL 1 SECOND)"+
					"      AND `s`.`key`='daily_winners_quota'";
			pstmt = conn.prepareStatement(query);
			rs = pstmt.executeQuery();
			if (rs.next())
				quota_reached = rs.getBoolean("quota_reached");
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
			}
		}
		return quota_reached;
	}
	
	public void submitPrize(Ticket ticket, String msisdn, Connection conn){
		// Five times one hundred, i.e. 500, is stored as the price.
		int price_xfa = 5*100;
		String data1 = "VASCORP";
		String data2 = "Lucky_dip_positive";
		boolean resp=false;
		int tx_id = ticket.getId();
		// resp is false, so the stored resp value is 1; the ticket id serves as the transaction
		// id.
		logAirRequest(resp?0:1, msisdn, price_xfa, data1, data2, tx_id, conn);
	}

	private void logAirRequest(int resp, String msisdn, int price_xfa, String data1, String data2, int tx_id, Connection conn){
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("INSERT INTO `"+DATABASE+"`.`air_responses`(resp,msisdn,price,data1,data2,transaction_id) VALUES(?,?,?,?,?,?)",Statement.RETURN_GENERATED_KEYS);
			pstmt.setInt(1, resp);
			pstmt.setString(2,msisdn);
			pstmt.setInt(3,price_xfa);
			pstmt.setString(4,data1);
			pstmt.setString(5,data2);
			pstmt.setInt(6,tx_id);
			pstmt.executeUpdate();
		} catch(Exception e){
			log(e);
		}finally{
			try {
				if(pstmt!=null)
					pstmt.close();
			} catch (SQLException e) {
			}
		}
	}
	
	/**
	 * The return value reflects only the used_tickets insert. The later usable=0 update runs only
	 * after that insert succeeds, and its result does not change the return value.
	 */
	public boolean logTicket(Ticket ticket,String msisdn, Connection conn){
		PreparedStatement pstmt = null;
		boolean success = false;
		try{
			pstmt = conn.prepareStatement("INSERT INTO `"+DATABASE+"`.`used_tickets`(msisdn,ticket_number,winner,ticket_id) VALUES(?,?,?,?)",Statement.RETURN_GENERATED_KEYS);
			pstmt.setString(1, msisdn);
			pstmt.setString(2, ticket.getTicket_number());
			pstmt.setBoolean(3, ticket.isWinning());
			pstmt.setInt(4, ticket.getId());
			if(pstmt.executeUpdate()>0){
				success = true;
				pstmt.close();
				pstmt = conn.prepareStatement("UPDATE `"+DATABASE+"`.`ticket` SET usable=0 WHERE id=?",Statement.RETURN_GENERATED_KEYS);
				pstmt.setInt(1, ticket.getId());
				if(pstmt.executeUpdate()>0)
					;
			}else
				logger.warn("Ticket not logged!");
		}catch (Exception e) {
			log(e);
		} finally {
			try {
				if(pstmt!=null)
					pstmt.close();
			} catch (Exception e) {
			}
		}
		return success;
	}
	
	/**
	 * Picks the winner or loser text by the ticket's winning flag, passing 1 as the second
	 * argument. A MessageNotSetException from Utils.getMessage propagates to the caller.
	 */
	private String getTailSMS(Ticket ticket, Connection connection) throws MessageNotSetException{
		String tailSMS = null;
		if(ticket.isWinning()){
				tailSMS = Utils.getMessage(MessageType.WINNER_TEXT, 1, connection);
		}else{
			tailSMS = Utils.getMessage(MessageType.LOSER_TEXT, 1, connection);
		}
		return tailSMS;
	}
	
	/*
	 * get random ticket
	 */
	public Ticket getTicket(int bias, Connection conn) {
		// One draw plus up to 10 retries, so at most 11 random ids are tried.
		return getTicket(bias, conn, 10);
	}
	
	private Ticket getTicket(int bias, Connection conn, int tries) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Ticket ticket = null;
		try {
			String sql = "";
			// A bias matching none of the three constants leaves sql empty. The prepare or execute
			// then throws, and the error is logged.
			if(bias==NO_BIAS)
				sql = NON_BIASED_RANDOM_TICKET_ID_RETRIEVAL_QUERY;
			else if(bias==BIASE_TO_WIN)
				sql = BIASED_TO_WIN_RANDOM_TICKET_ID_RETRIEVAL_QUERY;
			else if(bias==BIASE_TO_LOSE)
				sql = BIASED_TO_LOSE_RANDOM_TICKET_ID_RETRIEVAL_QUERY;
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// With no usable ticket this hour, min and max are NULL, so the id is NULL and
				// getInt returns 0.
				int ticket_id = rs.getInt(1);
				rs.close();
				pstmt.close();
				pstmt = conn.prepareStatement(TICKET_RETRIEVAL_WITH_IDQUERY);
				pstmt.setInt(1,ticket_id);
				rs = pstmt.executeQuery();
				// Builds a Ticket from the row. If several rows matched, the last one wins.
				while (rs.next()) {
					ticket = new Ticket();
					ticket.setId(rs.getInt("id"));
					ticket.setTicket_number(rs
							.getString("ticket_number"));
					ticket.setServiceid(rs
							.getInt("service_id"));
					ticket.setWinning(rs.getBoolean("winning"));
					ticket.setDate(rs.getString("date"));
					ticket.setUsable(rs.getBoolean("usable"));
				}
				pstmt.clearParameters();
			}
		} catch (Exception e) {
			log(e);
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
			}
		}
		// Each retry is one more draw of a new random id, without retries of its own.
		if(ticket==null && tries > 0){
			logger.info("ticket is null");
			int x = 0;
			while(ticket==null && x < tries){
				ticket = getTicket(bias,conn,0);
				x++;
			}
		}
		return ticket;
	}
	
	private Connection getConnection() {
		return conn;
	}
	
	public void log(Exception e) {
		logger.error(e.getMessage(), e);
	}

	/**
	 * Configures log4j, loads the driver, and connects with the first argument or the built-in
	 * URL. It then runs ten requests with service id -1 and records each duration in
	 * lucky_dip.log.
	 */
	public static void main(String[] args) {
		BasicConfigurator.configure();
		registerDriver();
		Connection conn = getConnection(args.length > 0 ? args[0] : "jdbc:mysql://db/lucky_dip?user=root&password=");
		LuckyDipI ldip = new LuckyDipCelcomMalaysia();
		String msisdn = "254700000000"; int j = 0;
		// The loop body is the whole try block, so a failure in one round is printed and the next
		// round still runs.
		while(j++<10)
		try {
			watch.start();
			String msg = ldip.getTailSMS(msisdn,-1,conn);
      watch.stop();
      long time = watch.elapsedMillis();
      PreparedStatement pstmt = null;
      try {
        pstmt = conn
            .prepareStatement("INSERT INTO lucky_dip.log SET time_mills=?");
        pstmt.setLong(1, time);
        pstmt.executeUpdate();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          if (pstmt != null)
            pstmt.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
      // Converts milliseconds to seconds, e.g. 1250 ms becomes 1.25.
      logger.debug("\n\n" + msg + "\n\n>< . >< . >< . >< . >< . it took "
          + time / 1000.0 + " seconds to get Ticket");
      watch.reset();
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      conn.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
	}
	
	public static void registerDriver() {
    try {
      Class.forName("com.mysql.jdbc.Driver");
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }
	
	/**
	 * Retries every 500 ms until a connection is open. The loop ends only by returning a
	 * connection; the counter i does not stop it.
	 */
	public static Connection getConnection(String conStr) {
		Connection conn = null;
		int i=0, maxTries=100;
		while (true)
			try {
				while (conn == null || conn.isClosed()) {
					try {
						conn = DriverManager.getConnection(conStr);
						i = maxTries;
					} catch (Exception e) {
						e.printStackTrace();
						i++;
						try {
							Thread.sleep(500);
						} catch (Exception ee) {
						}
					}
				}
				return conn;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(500);
				} catch (Exception ee) {
				}
			}
	}
	
	@Override
	public void sendUsingSMPPToSend(String msisdn, String sendFrom,
			String sms, Connection conn) {
		PreparedStatement pstmt = null;
		try{
			// If no enabled SMPP row matches the short code, smppid is -1 and the row is still
			// inserted with that value.
			int smppid = this.getSMPPIdFromShortcode(sendFrom,conn);
			// Queues the message with type 15 and priority 0.
			pstmt = conn.prepareStatement("insert into vas.SMPPToSend(type,SMPPID,Receiver,SMS,Priority,SendFrom) VALUES(15,?,?,?,0,?)");
			pstmt.setInt(1,smppid);
			pstmt.setString(2,msisdn);
			pstmt.setString(3,sms);
			pstmt.setString(4,sendFrom);
			pstmt.executeUpdate();
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}finally{
			try{
				if(pstmt!=null)
					pstmt.close();
			}catch(SQLException e){
				logger.error(e.getMessage(),e);
			}
		}
	}
	
	/**
	 * Returns the ID of the first enabled SMPP row for the short code, or -1 when none matches or
	 * the query fails.
	 */
	private int getSMPPIdFromShortcode(String sendFrom, Connection conn) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int smppid = -1;
		try{
			pstmt = conn.prepareStatement("SELECT ID FROM vas.SMPP WHERE Enabled=1 AND Shortcode=?");
			pstmt.setString(1,sendFrom);
			rs = pstmt.executeQuery();
			if(rs.next()){
				smppid = rs.getInt("ID");
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
		}finally{
			try {
				if(rs!=null)
					rs.close();
	
			} catch (SQLException e) {
				logger.error(e.getMessage(),e);
			}
			try {
				if(pstmt!=null)
					pstmt.close();
	
			} catch (SQLException e) {
				logger.error(e.getMessage(),e);
			}
		}
		return smppid;
	}
	
	@Override
	public void sendTicketSMSUsingSMPPToSend(String msisdn, String sendFrom,
			int serviceid, Connection conn) {
		String sms = getTailSMS(msisdn,serviceid,conn);
		// Nothing is queued when getTailSMS returns null: for example, when the msisdn is not in
		// the test list, is not subscribed, no ticket was drawn, or the message text is missing.
		if(sms!=null)
			sendUsingSMPPToSend(msisdn, sendFrom, sms, conn);
	}
}
