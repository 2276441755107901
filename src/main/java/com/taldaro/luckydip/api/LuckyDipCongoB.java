/*
 * Gives a subscribed mobile number one lucky-dip ticket per call and returns the SMS text
 * announcing it. getTailSMS drives the flow: it filters numbers against a test list and a
 * subscription check, then refreshes the day's usable-ticket count through
 * getTicketCount(Connection). It then draws a random usable ticket of the current hour through
 * getTicket and records it with logTicket; for a winning ticket it credits a bonus through
 * submitPrize, which logs the AIR response. The day's count lives in tickets_count behind a
 * semaphore and is mirrored in the settings table every cache_count tickets. Static helpers load
 * the MySQL driver and open a connection with retries, and instance helpers queue the resulting
 * text for SMPP delivery.
 */
package com.taldaro.luckydip.api;

import com.taldaro.billing.AirServer;
import com.taldaro.billing.BillingClassCongoB;
import com.taldaro.luckydip.entities.Ticket;
import com.taldaro.util.StopWatch;
import com.taldaro.util.Subscription;
import com.taldaro.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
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

/**
 * Each database method works on the Connection its caller passes in; the instance itself keeps
 * only the ticket count, the test-number list and the billing objects.
 */
public class LuckyDipCongoB extends Settings  implements LuckyDipI{
	
	/**
	 * Picks one row at random from the ten lowest-id usable, non-winning tickets dated within the
	 * current clock hour, e.g. between 14:00:00 and 14:59:59 when called at 14:20.
	 */
	private static final String BIASED_TICKET_QUERY = "SELECT * FROM (" +
			"SELECT * FROM `"+DATABASE+"`.`ticket` WHERE `usable`=1 " +
			" AND winning=0 AND `date` between DATE_FORMAT(NOW(),'%Y-%m-%d %H:00:00') and DATE_FORMAT(NOW(),'%Y-%m-%d %H:59:59') ORDER BY id " +
			" LIMIT 10) a ORDER BY RAND() LIMIT 1";
	
	/**
	 * Same draw as BIASED_TICKET_QUERY, but over winning and non-winning tickets alike.
	 */
	private static final String NON_BIASED_TICKET_QUERY = "SELECT * FROM (" +
			"SELECT * FROM `"+DATABASE+"`.`ticket` WHERE `usable`=1 " +
			" AND `date` between DATE_FORMAT(NOW(),'%Y-%m-%d %H:00:00') and DATE_FORMAT(NOW(),'%Y-%m-%d %H:59:59') ORDER BY id " +
			" LIMIT 10) b ORDER BY RAND() LIMIT 1";
	

	/**
	 * min(id)+ROUND(RAND()*(max-min)) yields an id from min(id) up to max(id) of the current hour's
	 * usable tickets. For example, ids 200..209 give a value from 200 to 209. With no such rows,
	 * max(id) is NULL, so the result is NULL and getInt returns 0.
	 */
	private static final String NON_BIASED_RANDOM_TICKET_ID_RETRIEVAL_QUERY = "SELECT  IFNULL(NULLIF(min(id)+ROUND(RAND() * ((max(id)+1)-(min(id))-1)),0),max(id)) as id" +
	" FROM `lucky_dip`.`ticket` WHERE `date` between DATE_FORMAT(NOW(),'%Y-%m-%d %H:00:00') and DATE_FORMAT(NOW(),'%Y-%m-%d %H:59:59') AND `usable`=1";
	

	/**
	 * Uses the same id formula as the query above, limited to non-winning rows; only min and max
	 * are used, so the drawn id can land on a row that is no longer usable, and then the lookup by
	 * id returns nothing and getTicket draws again.
	 */
	private static final String BIASED_TO_LOSE_RANDOM_TICKET_ID_RETRIEVAL_QUERY = "SELECT  IFNULL(NULLIF(min(id)+ROUND(RAND() * ((max(id)+1)-(min(id))-1)),0),max(id)) as id" +
	" FROM `lucky_dip`.`ticket` WHERE `date` between DATE_FORMAT(NOW(),'%Y-%m-%d %H:00:00') and DATE_FORMAT(NOW(),'%Y-%m-%d %H:59:59') AND `usable`=1 AND winning=0";
	
	/**
	 * Same id formula, limited to usable winning tickets of the current hour.
	 */
	private static final String BIASED_TO_WIN_RANDOM_TICKET_ID_RETRIEVAL_QUERY = "SELECT  IFNULL(NULLIF(min(id)+ROUND(RAND() * ((max(id)+1)-(min(id))-1)),0),max(id)) as id" +
	" FROM `lucky_dip`.`ticket` WHERE `date` between DATE_FORMAT(NOW(),'%Y-%m-%d %H:00:00') and DATE_FORMAT(NOW(),'%Y-%m-%d %H:59:59') AND `usable`=1 AND winning=1";
		
	
	private static final String PNT = "<PNT>";
	
	private static Logger logger = Logger.getLogger(LuckyDipCongoB.class);
	private String connection_string;
	private DataSource ds;
	private Connection conn;
	/**
	 * Loads a ticket by id only while it is still usable, so an id already handed out by logTicket
	 * yields no row.
	 */
	private String TICKET_RETRIEVAL_WITH_IDQUERY = "SELECT * FROM `"+DATABASE+"`.`ticket` WHERE `id`=? AND `usable`=1";
	private final String TICKET_TAG = "<TICKET_NUMBER>";
	/**
	 * After replaceAll swaps the tag for the ticket number, this gives the number and a space
	 * ahead of the winner or loser text.
	 */
	private final String TICKET_PREFIX = TICKET_TAG+" ";
	/**
	 * Shared by all instances; only main starts, stops and resets it.
	 */
	private static final StopWatch watch = new StopWatch();
	private PreparedStatement getTicket=null;
	/**
	 * Period of the ticket-count cache: the count is reloaded from the database when the in-memory
	 * count is a multiple of it, and written to the ticket_count setting when a decrement lands on
	 * a multiple.
	 */
	private volatile int cache_count = 100;
	private static final int CREATE_MORE_TICKETS = 0;
	/**
	 * Today's remaining usable tickets as held in memory; starting at 0 makes the first
	 * getTicketCount(Connection) call go to the database, since 0 % 100 is 0.
	 */
	private int tickets_count = 0;
	/**
	 * Single-permit fair semaphore guarding tickets_count; each accessor holds it only for one
	 * read or write, so a decrement followed by a read is not atomic as a pair.
	 */
	private Semaphore sem = new Semaphore(1, true);
	private String test_msisdns = null;
	private AirServer air = new AirServer();
	private BillingClassCongoB billingClass;
	/**
	 * Captured at construction; the no-argument constructor moves it 5000 days ahead to form
	 * expiryDate, the expiry passed with every bonus.
	 */
	private Calendar calNow = Calendar.getInstance();
	private Date expiryDate;
	
	/**
	 * Returns -1 when interrupted while waiting for the semaphore, after logging the interruption.
	 */
	public int getTicketCount(){
		int c = -1;
		try {
			sem.acquire();
			c = tickets_count;
			sem.release();
		} catch (InterruptedException e) {
			logger.error(e.getMessage(),e);
		}
		return c;
	}
	/**
	 * If interrupted before acquiring, the count is left unchanged.
	 */
	public void decreaseTicketCount(){
		try {
			sem.acquire();
			--tickets_count;
			sem.release();
		} catch (InterruptedException e) {
			logger.error(e.getMessage(),e);
		}
	}
	/**
	 * Used after a database recount; an interrupted wait leaves the old value.
	 */
	public void setTicketCount(int val){
		try {
			sem.acquire();
			tickets_count = val;
			sem.release();
		} catch (InterruptedException e) {
			logger.error(e.getMessage(),e);
		}
	}
	
	/**
	 * Only this constructor creates and initialises the billing client and sets expiryDate.
	 */
	public LuckyDipCongoB(){
		billingClass =  new BillingClassCongoB();
		billingClass.init();
		calNow.add(Calendar.DAY_OF_MONTH, 5000);
		expiryDate = calNow.getTime();
	}
	/**
	 * Prepares the id-lookup statement once per instance and rereads the test_msisdns setting on
	 * every call; SQL or missing-setting errors are printed and otherwise ignored, leaving the
	 * earlier values in place.
	 */
	private void initialize(Connection conn_){
		
		try {
			if(getTicket==null){
				getTicket = conn_.prepareStatement(TICKET_RETRIEVAL_WITH_IDQUERY);
			}
			
			this.test_msisdns = Utils.getSetting("test_msisdns", conn_);
			
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (NoSettingException e) {
			e.printStackTrace();
		}
		
	}
	public LuckyDipCongoB(DataSource ds_){
		this.ds = ds_;
	}
	
	public LuckyDipCongoB(String connection_string_){
		this.connection_string = connection_string_;
	}
	
	/**
	 * Returns null when the number is filtered out, is not subscribed or no ticket could be drawn;
	 * otherwise it returns the ticket text, which is null if the winner or loser message is not
	 * configured. Ticket logging, the count update and the prize all happen before the text is
	 * returned.
	 */
	public String getTailSMS(String msisdn, int serviceid, Connection conn){
	    if(this.test_msisdns==null){
	    	try {
				this.test_msisdns = Utils.getSetting("test_msisdns", conn);
			} catch (Exception e2) {
				log(e2);
			}
	    }
	    
	    // The check is a substring search of the setting text, so a number passes if it appears
	    // anywhere in it; if the setting could not be read it stays null and every number passes.
	    if((this.test_msisdns!=null)&&(this.test_msisdns.indexOf(msisdn)==-1)){
		    logger.info("MSISDN ["+msisdn+"] not allowed. Allowed are: "+this.test_msisdns);
		    return null;
		}
	    //check if user is subscribed
	    if(!Subscription.isSubscribed(msisdn, serviceid, conn)){
	    	return null;
	    }
	     
	    logger.debug("LUCKY_DIP msisdn["+msisdn+"] serviceid["+serviceid+"]");
		// Must run before the draw: it prepares the lookup statement and refreshes test_msisdns
		// for later calls.
		initialize(conn);
		// May query the database (see getTicketCount(Connection)); for a cached count such as 250
		// it returns that value without a query.
		int available_tickets_today = getTicketCount(conn);
		
		//monitor no of tickets and alert if it's below 100.
		if(available_tickets_today<100){
			sendAlarm(CREATE_MORE_TICKETS);
		}
		
		boolean daily_winners_quota_reached = false;
		int BIAS_TYPE = (daily_winners_quota_reached)?BIASE_TO_LOSE:NO_BIAS;
		
		// Up to 11 draws are made before null comes back; see getTicket.
		Ticket ticket = getTicket(BIAS_TYPE, conn);
		boolean success = false;
		if(ticket!=null){
			// The count is decreased only after the ticket row is recorded, so a failed insert
			// leaves both the count and the ticket's usable flag as they were.
			success = logTicket(ticket,msisdn,conn);
			if(success){
				try{
					decreaseTicketCount();
				    int tc = getTicketCount();
				    //update settings in every 100 transactions
				    if(tc%cache_count==0){
				    	// Example: a decrement from 301 to 300 gives 300 % 100 == 0, so "300" is
				    	// written as ticket_count; 299 would not be written.
				    	Utils.setSetting("ticket_count", String.valueOf(tc), conn);
				    }
				}catch(Exception e1){
					log(e1);
				}
			}
		}
		// no ticket left to give this hour: nothing is sent
		if(ticket==null){
			return null;
		}
		
		String tailText = null;
		try {
			// Builds e.g. "<ticket number> <loser text>"; if the message is missing, the exception
			// is logged and null is returned although the ticket has already been logged.
			tailText = TICKET_PREFIX.replaceAll(TICKET_TAG, ticket.getTicket_number())+getTailSMS(ticket,conn);
		} catch (MessageNotSetException e) {
			log(e);
		}
		
		//submit prize to a winner whose ticket was logged
		if(success && ticket.isWinning()){
			// Only reached when logTicket succeeded, so a prize is tied to a recorded used ticket.
			submitPrize(ticket, msisdn,conn);
		}
		
		return tailText;
	}
	
	private void sendAlarm(int createMoreTickets) {
		
	}
	/**
	 * Returns the cached count unless it is a multiple of cache_count: 250 gives 50, so 250 comes
	 * back with no query, while 200 or 0 takes the database path. There, if ticket_check_date
	 * already equals today and the cache is above 0, the ticket_count setting is returned;
	 * otherwise today's usable tickets are counted, stored in memory and in settings, and the
	 * check date is stamped with today. Errors are logged and the value found so far is returned,
	 * 0 if none.
	 */
	private int getTicketCount(Connection conn) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int ticketsCount = 0;
		boolean getFromdb = false;
		//get cache from db every consecutive "cache_count" calls
		int comp = (getTicketCount() % cache_count);
		if(comp ==0){
			getFromdb = true;
		}else{
			ticketsCount = getTicketCount();
		}
		
		if(getFromdb){
			String query = null;
			try {
				// Yields true only when the stored value equals CURDATE(); a missing row leaves
				// cache_updated false and forces a recount.
				query = "SELECT if(`value`=CURDATE(),true,false) as 'cache_updated' FROM `"+DATABASE+"`.`settings` "+
				"WHERE `key`='ticket_check_date'";
				
				pstmt = conn.prepareStatement(query);
				rs = pstmt.executeQuery();
				boolean cache_updated = false;
				if(rs.next()){
				    cache_updated = rs.getBoolean("cache_updated");
				}
				
				if(cache_updated&&(getTicketCount()>0)){
					// The value read from settings is returned, but tickets_count is not
					// overwritten with it.
					ticketsCount = Integer.valueOf(Utils.getSetting("ticket_count", conn));
				}else{
					// Closed before the variables are reused for the next statement, since the
					// finally block closes only the last ones.
					rs.close();
					pstmt.close();
					query = "SELECT count(*) as 'c' FROM `"+
					DATABASE+
					"`.`ticket` WHERE DATE(date)=CURDATE() AND usable=1";
					
					// Counts tickets by calendar day, while the draw queries look only at the
					// current hour.
					pstmt = conn.prepareStatement(query);
					rs = pstmt.executeQuery();
					if(rs.next()){
						ticketsCount = rs.getInt("c");
						setTicketCount(ticketsCount);
					}
					rs.close();
					pstmt.close();		
					
					// Saves the fresh count so that the cached branch above can return it later
					// the same day.
					query = "UPDATE `"+
					DATABASE+
					"`.`settings` SET `value`=? WHERE `key`='ticket_count'";

					pstmt = conn.prepareStatement(query);
					pstmt.setString(1, String.valueOf(ticketsCount));
					pstmt.executeUpdate();
					
					
					rs.close();
					pstmt.close();
					
					// Stamping today makes later multiples of cache_count today read the setting
					// instead of recounting.
					query = "UPDATE `"+
					DATABASE+
					"`.`settings` SET `value`=CURDATE() WHERE `key`='ticket_check_date'";
					
					pstmt = conn.prepareStatement(query);
					pstmt.executeUpdate();
					
				}
				
			} catch (Exception e) {
				log(e);
			}finally{
				try {
					if(rs!=null){rs.close();}
				}catch(SQLException ignored){}
				 try {
					if(pstmt!=null){pstmt.close();}
				}catch(SQLException ignored){}
			}
		}
		return ticketsCount;
	}
	
	
	/**
	 * Counts today's used_tickets rows marked as winners, from midnight through 23:59:59, and
	 * compares that count with the daily_winners_quota setting; any error is swallowed and
	 * reported as false.
	 */
	private boolean isQuotaReached(Connection conn){
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean quota_reached = false;
		try{
		
		  String query = " SELECT" +
			"    IF((count(ut.id)>=`s`.`value`),true,false) as 'quota_reached'" +
			" FROM" +
			"     `"+DATABASE+"`.`used_tickets` ut" +
			" JOIN" +
			"     `"+DATABASE+"`.`settings` s"+
			" WHERE" +
			"     `ut`.`winner`=1" +
			"  AND" +
			"     `ut`.`timeStamp` between timestamp(DATE_SUB(CURRENT_DATE, INTERVAL 0 DAY)) AND ((CURRENT_DATE + INTERVAL 1 DAY) - INTERVAL 1 SECOND)" +
			"   " +
			"   AND `s`.`key`='daily_winners_quota'";
		  
          pstmt = conn.prepareStatement(query);
          rs = pstmt.executeQuery();
          if(rs.next()){
        	  quota_reached = rs.getBoolean("quota_reached");
          }
	      
		}catch(Exception e){
			
		}finally{
			try {
				if(rs!=null){rs.close();}
			}catch(Exception ignored){}
			 try {
				if(pstmt!=null){pstmt.close();}
			}catch(Exception igonored){}
		}
		return quota_reached;
	}
	
	/**
	 * Credits 500 to dedicated account 1 of the number through AirServer with expiryDate as the
	 * expiry, then writes one air_responses row with the ticket id as transaction id; any
	 * exception from the credit is logged and counted as a failure.
	 */
	public void submitPrize(Ticket ticket, String msisdn, Connection conn){
		
		int price_xfa = 500;
		String data1 = "ACMECORP";
		String data2 = "Lucky_dip_positive";
		int dedicatedAccountId = 1;
		int amount = 500;
		boolean resp = false;
		try {
			resp = air.addBonusToDedicatedAccount(msisdn, dedicatedAccountId, amount, expiryDate);
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.info("{LUCKY_DIP air response: "+resp+"}");
		
		// Stores 0 when the credit succeeded and 1 when it failed.
		logAirRequest((resp)?0:1, msisdn, price_xfa, data1, data2, ticket.getId(), conn);
	}
	
	
	/**
	 * Inserts one row; errors are logged, not thrown, so callers cannot tell whether it was
	 * stored.
	 */
	private void logAirRequest(int resp, String msisdn, int price_xfa, String data1, String data2, int tx_id, Connection conn) {
		PreparedStatement pstmt = null;
		try{
			pstmt = conn.prepareStatement("INSERT INTO `"+DATABASE+"`.`air_responses`" +
					"(resp,msisdn,price,data1,data2,transaction_id)" +
					" VALUES(?,?,?,?,?,?)",Statement.RETURN_GENERATED_KEYS);
			pstmt.setInt(1, resp);
			pstmt.setString(2, msisdn);
			pstmt.setInt(3, price_xfa);
			pstmt.setString(4, data1);
			pstmt.setString(5, data2);
			pstmt.setInt(6, tx_id);
			pstmt.executeUpdate();
		}catch(Exception e){
			log(e);
		}finally{
			try {
				if(pstmt!=null){pstmt.close();}
			} catch (SQLException ignored) {}
		}
		
	}
	/**
	 * Records the handout in used_tickets, then sets the ticket's usable flag to 0; the return
	 * value reports only whether the insert affected a row, and errors raised before that point
	 * give false.
	 */
	public boolean logTicket(Ticket ticket, String msisdn, Connection conn){
		PreparedStatement pstmt = null;
		boolean success = false;
		try{
			pstmt = conn.prepareStatement("INSERT INTO `"+DATABASE+"`.`used_tickets`" +
					"(msisdn,ticket_number,winner,ticket_id)" +
					" VALUES(?,?,?,?)",Statement.RETURN_GENERATED_KEYS);
			
			pstmt.setString(1, msisdn);
			pstmt.setString(2, ticket.getTicket_number());
			pstmt.setBoolean(3, ticket.isWinning());
			pstmt.setInt(4, ticket.getId());
			
			if(pstmt.executeUpdate()>0){
				success = true;
				//update ticket record here
				pstmt.close();
				// Once usable is 0, the ticket drops out of every draw query and the id lookup, so
				// it cannot be handed out again.
				pstmt = conn.prepareStatement("UPDATE `"+DATABASE+"`.`ticket`" +
						" SET usable=0 WHERE id=?" ,Statement.RETURN_GENERATED_KEYS);
				pstmt.setInt(1, ticket.getId());
				pstmt.executeUpdate();
			}else{
				logger.warn("Ticket not logged!");
			}
		}catch(Exception e){
			log(e);
		}finally{
			try {
				if(pstmt!=null){pstmt.close();}
			}catch(Exception ignored){}
		}
		
		return success;
	}
	
	
	
	/**
	 * Both texts are read with the argument 1; MessageNotSetException passes to the caller, which
	 * logs it.
	 */
	private String getTailSMS(Ticket ticket, Connection conn_) throws MessageNotSetException{
		String tailSMS = null;
		if(ticket.isWinning()){
			tailSMS = Utils.getMessage(MessageType.WINNER_TEXT, 1, conn_);
		}else{
			tailSMS = Utils.getMessage(MessageType.LOSER_TEXT, 1, conn_);
		}
		return tailSMS;
	}
	
	/**
	 * Allows 10 extra draws after the first one fails.
	 */
	public Ticket getTicket(int bias, Connection conn){
		return getTicket(bias, conn, 10);
	}

	/**
	 * Draws a random id with the query for the bias, then loads that ticket if it is still usable.
	 * A bias matching none of the three constants leaves sql empty, so preparing it fails and the
	 * error is logged like any other. Null is returned when every draw finds nothing.
	 */
	private Ticket getTicket(int bias, Connection conn, int tries){
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Ticket ticket = null;
		try{
			
			String sql = "";
			if(bias==NO_BIAS){
				sql = NON_BIASED_RANDOM_TICKET_ID_RETRIEVAL_QUERY;
			}else if(bias==BIASE_TO_WIN){
				sql = BIASED_TO_WIN_RANDOM_TICKET_ID_RETRIEVAL_QUERY;
			}else if(bias==BIASE_TO_LOSE){
				sql = BIASED_TO_LOSE_RANDOM_TICKET_ID_RETRIEVAL_QUERY;
			}
			
			pstmt = conn.prepareStatement(sql);
			
			rs = pstmt.executeQuery();
            
			if(rs.next()){
                // For an hour with no matching tickets the id is NULL, which getInt returns as 0.
                int ticket_id = rs.getInt(1);
                rs.close();
                pstmt.close();

				//get by ticket id
                pstmt = conn.prepareStatement(TICKET_RETRIEVAL_WITH_IDQUERY);
                pstmt.setInt(1, ticket_id);
                rs = pstmt.executeQuery();
                // If several rows came back, the last one would be kept.
                while(rs.next()){
      				  
      				  ticket = new Ticket();
      				  ticket.setId(rs.getInt("id"));
      				  ticket.setTicket_number(rs.getString("ticket_number"));			  
      				  ticket.setServiceid(rs.getInt("service_id"));
      				  ticket.setWinning(rs.getBoolean("winning"));
      				  ticket.setDate(rs.getString("date"));
      				  ticket.setUsable(rs.getBoolean("usable"));
      			  }
                pstmt.clearParameters();
            }  

		}catch(Exception e){
			log(e);
		}finally{
			 // Closing the statement also closes its open result set under JDBC.
			 try {
				if(pstmt!=null){
					pstmt.close();
				}
			}catch(Exception ignored){
				
			}

		}
		// Each retry re-enters this method for one more draw of a new random id, without retries of
		// its own.
		if(ticket==null && tries>0){
			logger.info("ticket is null");
			int x = 0;
			// Example: with tries at 10, a first miss is followed by up to 10 calls with tries at
			// 0, 11 draws in all, stopping at the first ticket found.
			while((ticket==null)&&(x<tries)){
				ticket = getTicket(bias,conn,0);
				++x;
			}
		}
		
		return ticket;
	}
	
	private Connection getConnection(){

		return conn;
	}

	public void log(Exception e){
		logger.error(e.getMessage(),e);
	}
	
	/**
	 * Timing run: connects with the first argument or a built-in URL, makes ten draws for one
	 * fixed number with service id -1, stores each duration in milliseconds in lucky_dip.log and
	 * logs the text.
	 */
	public static void main(String[] args) {
		BasicConfigurator.configure();
		
		registerDriver();
		
		Connection conn = getConnection(args.length > 0 ? args[0] : "jdbc:mysql://db.example/lucky_dip?user=root&password=");
		
		LuckyDipI ldip = new LuckyDipCongoB();
		String msisdn = "254700000001";
        for(int j=0;j<10;j++){
	        try {
	        	watch.start();
	        	// The stopwatch covers only this call, not the log insert that follows.
	        	String msg = ldip.getTailSMS(msisdn,-1,conn);
	        	watch.stop();
	        	
	        	long time = watch.elapsedMillis();
	        	
	        	PreparedStatement pstmt = null;
	        	try{
	        		pstmt = conn.prepareStatement("INSERT INTO lucky_dip.log SET time_mills=?");
	        		pstmt.setLong(1, time);
	        		pstmt.executeUpdate();
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}finally{
	        		try{
	        			if(pstmt!=null){	pstmt.close();	}
	        		}catch(SQLException sqle){
	        			sqle.printStackTrace();
	        		}
	        	}
	        	
	        	logger.debug("\n\n"+msg+"\n\n>< . >< . >< . >< . >< . " +
	        			"it took "+(time/1000.0)+" seconds to get Ticket");
	        	
	        	// Reset so the next iteration starts from zero.
	        	watch.reset();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
        try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the MySQL driver class so DriverManager can find it; if the class is absent, only the
	 * stack trace is printed.
	 */
	public static void registerDriver(){
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Blocks until DriverManager returns an open connection, sleeping 500 ms after each failed
	 * attempt; it never returns null.
	 */
	public static Connection getConnection(String conStr){
    	Connection conn = null;
        int i = 0, maxTries = 100;
        while(true){
            try {
                // isClosed can throw, in which case the outer catch sleeps and the loop starts
                // again.
                while(conn==null || conn.isClosed()){
                    try {
                        conn = DriverManager.getConnection(conStr);
                        i = maxTries;
                    } catch (Exception e) {
                        e.printStackTrace();
                        i++;
                        try{
                        	 Thread.sleep(500);
                        }catch(Exception ee){
                        	
                        }
                    }
                }
                return conn;
            } catch (Exception e) {
                e.printStackTrace();
                try{
                	 Thread.sleep(500);
                }catch(Exception ee){
                	
                }
            }
        }
	}
	/**
	 * Queues the text in vas.SMPPToSend with type 15 and priority 0 for the SMPP link matched by
	 * shortcode; if no enabled link matches, -1 is stored as the id. Errors are only logged.
	 */
	public void sendUsingSMPPToSend(String msisdn, String sendFrom, String sms, Connection conn) {
		PreparedStatement pstmt = null;
		try{
			int smppid = getSMPPIdFromShortcode(sendFrom, conn);
			pstmt = conn.prepareStatement("insert into vas.SMPPToSend(type,SMPPID,Receiver,SMS,Priority,SendFrom) VALUES(15,?,?,?,0,?)");
			pstmt.setInt(1, smppid);
			pstmt.setString(2, msisdn);
			pstmt.setString(3, sms);
			pstmt.setString(4, sendFrom);
			pstmt.executeUpdate();
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}finally{
			try{
				if(pstmt!=null){pstmt.close();}
			}catch(SQLException e){
				logger.error(e.getMessage(),e);
			}
		}
	}
	/**
	 * Returns the ID of the first enabled SMPP row with this shortcode, or -1 when there is none
	 * or the query fails.
	 */
	private int getSMPPIdFromShortcode(String sendFrom, Connection conn) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int smppid = -1;
		try{
			pstmt = conn.prepareStatement("SELECT ID FROM vas.SMPP WHERE Enabled=1 AND Shortcode=?");
			pstmt.setString(1, sendFrom);
			rs = pstmt.executeQuery();
			if(rs.next()){
				smppid = rs.getInt("ID");
			}
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}finally{
			try{
				if(rs!=null){rs.close();}
			}catch(SQLException e){
				logger.error(e.getMessage(),e);
			}
			try{
				if(pstmt!=null){pstmt.close();}
			}catch(SQLException e){
				logger.error(e.getMessage(),e);
			}
		}
		return smppid;
	}
	
	/**
	 * Draws and logs a ticket through getTailSMS and queues the text; a null text sends nothing,
	 * though a missing message still leaves the ticket used.
	 */
	public void sendTicketSMSUsingSMPPToSend(String msisdn,String sendFrom, int serviceid, Connection conn){
		String sms = getTailSMS(msisdn, serviceid, conn);
		if(sms!=null){
			sendUsingSMPPToSend(msisdn, sendFrom, sms, conn);
		}
	}

}
