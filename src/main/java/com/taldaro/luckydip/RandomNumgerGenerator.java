/*
 * Fills a MySQL ticket table with random eight-character ticket numbers so that each hour of a
 * configured date range holds a target count of usable tickets, some flagged as winners. main
 * calls initialize to load luckydip.properties and log4j.properties and open the shared
 * connection. It then walks each day and each hour, asks quotaFilled how many usable tickets
 * already exist for that timestamp, and hands the deficit to generateTickets. generateTickets
 * inserts one row at a time through addRandomNumberToDb and regenerates numbers that collide. All
 * state is static, including the connection that getConnection tests and reopens, so initialize
 * must run before the other database methods.
 */
package com.taldaro.luckydip;

import com.taldaro.util.DateConstraint;
import com.mysql.jdbc.exceptions.MySQLIntegrityConstraintViolationException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class RandomNumgerGenerator
{

    private static final Logger logger = Logger.getLogger(RandomNumgerGenerator.class);
    private static DateConstraint dc = new DateConstraint();
    private static Properties props = null;
    private static Properties log4j = null;
    /**
     * Default only; initialize overwrites it from hourly_tickets.
     */
    private static int hourly_tickets = 5000;
    private static String constr = null;
    private static String date_from = null;
    private static String date_to = null;
    /**
     * Counts rows inserted over the whole run and is logged when main finishes.
     */
    private static int successfully_added;
    /**
     * Appended to each date. <HOUR> is then replaced with a two-digit hour, so hour 7 gives "
     * 07:00:00".
     */
    private static final String timestamp = " <HOUR>:00:00";
    private static final String HR = "<HOUR>";
    private static final String SELECT_TEST = "SELECT 'TEST'";
    private static final String INSERT_TICKET = "INSERT INTO lucky_dip.ticket(ticket_number,winning,date) VALUES(?,?,?)";
    /**
     * MySQL's error code for a duplicate key value.
     */
    private static final int DUPLICATE_ENTRY = 1062;
    private static Connection conn = null;
    private static String high_traffic_hours = null;
    /**
     * Percentage applied to winners_per_hour during the hours listed in high.traffic.hours.
     */
    private static int winners_at_high_traffic_percentage = 0;
    private static int winners_per_hour = 0;
    private static ArrayList<String> high_traffic = new ArrayList<>();

    /**
     * hourly_tickets, winners.at.high.traffic.percentage, winners.per.hour and high.traffic.hours
     * must all be present. A missing or non-numeric value throws here, before any connection is
     * opened.
     */
    private static void initialize()
    {
        props = getPropertyFile("luckydip.properties");
        log4j = getPropertyFile("log4j.properties");
        PropertyConfigurator.configure(log4j);

        hourly_tickets = Integer.valueOf(props.getProperty("hourly_tickets"));
        constr = props.getProperty("constr");
        date_from = props.getProperty("date.from");
        date_to = props.getProperty("date.to");
        high_traffic_hours = props.getProperty("high.traffic.hours");
        winners_at_high_traffic_percentage = Integer.valueOf(props.getProperty("winners.at.high.traffic.percentage"));
        winners_per_hour = Integer.valueOf(props.getProperty("winners.per.hour"));

        // Splits on commas only, so each entry must exactly match String.valueOf(hour). "9"
        // matches hour 9, but "09" or " 9" never do.
        String ht[] = high_traffic_hours.split("[,]");
        for (String hour : ht) {
            high_traffic.add(hour);
        }
        registerDriver();
        conn = getConnection();
    }

    /**
     * Counts the days from date_from_ to date_to_ inclusive by stepping one day at a time. Equal
     * dates give 1 and consecutive dates give 2. If date_to_ is not reached within 365 steps, for
     * example when it lies before the start, the loop stops at offset 365 and returns 366.
     */
    private static int getDaysFromRange(String date_from_, String date_to_)
    {
        boolean searching = true;
        int count = 0;
        int max = 365;

        while (searching) {
            String date = dc.addOrSubtractADays(date_from_, count);
            if (date.equals(date_to_) || count == max) {
                searching = false;
            }
            count++;
        }
        return count;
    }

    /**
     * Tries the working directory first, then the path of the classpath-root resource. If both
     * fail, it returns an empty Properties object, so every lookup gives null.
     */
    public static Properties getPropertyFile(String filename)
    {
        Properties prop = new Properties();
        InputStream inputStream = null;
        try {
            String path = System.getProperty("user.dir") + System.getProperty("file.separator") + filename;
            inputStream = new FileInputStream(path);
        } catch (Exception e) {
            // The fallback looks the file up at the classpath root.
            URL urlpath = RandomNumgerGenerator.class.getResource("/" + filename);
            try {
                inputStream = new FileInputStream(urlpath.getPath());
            } catch (Exception exb) {
                logger.error(filename + " not found!");
            }
        }
        try {
            if (inputStream != null) {
                try {
                    prop.load(inputStream);
                } finally {
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            log(e);
        }
        return prop;
    }

    /**
     * Takes the first eight hex digits of a random UUID in upper case, for example "3F2A9C1B". The
     * prefixed form gives "AB-3F2A9C1B". With only 32 random bits, collisions in a large table are
     * expected, and addRandomNumberToDb reports them as duplicates.
     */
    public static String getNewCustomerUUID(String prefix)
    {
        return prefix + '-' + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    }

    public static String getNewCustomerUUID()
    {
        return UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    }

    public static void main(String[] args)
    {
        initialize();
        PreparedStatement pstmt = null;
        try {
            pstmt = getConnection().prepareStatement(INSERT_TICKET, java.sql.Statement.RETURN_GENERATED_KEYS);
            // Inclusive of both ends, so the range always yields at least one day.
            int days = getDaysFromRange(date_from, date_to);
            logger.info("DAYS: " + days);
            for (int i = 0; i < days; i++) {
                String date = dc.addOrSubtractADays(date_from, i);
                date = date + timestamp;
                for (int k = 0; k < 24; k++) {
                    String timeStamp = date.replaceAll(HR, k < 10 ? ("0" + k) : String.valueOf(k));
                    // quotaFilled returns -1 if the count query fails; the hour is then left alone.
                    int filled = quotaFilled(timeStamp, hourly_tickets);
                    logger.info("timeStamp: " + timeStamp + "  target = [" + hourly_tickets + "] filled = [" + filled + "] deficit [" + (filled > hourly_tickets ? 0 : (hourly_tickets - filled)) + "]");
                    // The deficit: a target of 5000 with 4200 already filled gives 800. A failed
                    // count (-1) or an overfilled hour gives 0, which generateTickets treats as
                    // nothing to do.
                    int tickets = hourly_tickets;
                    if (filled <= hourly_tickets) {
                        tickets = hourly_tickets - filled;
                    }
                    if (filled < 0 || filled > hourly_tickets) {
                        tickets = 0;
                    }
                    // quotaFilled may have reopened the connection, which closes the old statement
                    if (pstmt.isClosed()) {
                        pstmt = getConnection().prepareStatement(INSERT_TICKET, java.sql.Statement.RETURN_GENERATED_KEYS);
                    }
                    // retry the same hour when generation failed
                    if (!generateTickets(k, timeStamp, tickets, pstmt)) {
                        k--;
                    }
                }
            }
        } catch (Exception e) {
            log(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log(e);
            }
            closeConn();
            logger.info("SUCCESSFULLY ADDED tickets: " + successfully_added);
        }
    }

    private static void log(Exception e)
    {
        logger.error(e.getMessage(), e);
    }

    private static void closeConn()
    {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Counts only rows with usable = 1 whose date string equals timeStamp exactly. Returns -1 when
     * the query fails or returns no row. Each call goes through getConnection, so each hour also
     * runs the connection test query.
     */
    private static int quotaFilled(String timeStamp, int hourly_tickets)
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int count = -1;
        try {
            pstmt = getConnection().prepareStatement("SELECT COUNT(*) as 'c' FROM `lucky_dip`.`ticket` WHERE `date`=? AND `usable`=1");
            pstmt.setString(1, timeStamp);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                count = rs.getInt("c");
            }
        } catch (Exception e) {
            log(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e1) {
                log(e1);
            }
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e1) {
                log(e1);
            }
        }
        return count;
    }

    /**
     * Returns true at once when tickets is 0. During a high-traffic hour the winner target becomes
     * winners_per_hour times the percentage divided by 100 in integer arithmetic, so 10 and 150
     * give 15, and 3 and 50 give 1.
     */
    private static boolean generateTickets(int hour, String timeStamp, int tickets, PreparedStatement pstmt)
    {
        if (tickets == 0) {
            return true;
        }
        boolean success = false;
        try {
            int winner_count = 0;
            int winnerz_required = winners_per_hour;
            if (high_traffic.contains(String.valueOf(hour))) {
                winnerz_required = Math.round((winnerz_required * winners_at_high_traffic_percentage / 100));
                System.out.println("WINNERZ ADJUSTED>>> " + winnerz_required);
            }
            // every winner_after-th ticket is a winner; 0 means no winners this hour
            int winner_after = winnerz_required > 0 ? Math.max(1, Math.round(tickets / winnerz_required)) : 0;
            System.out.println(":::::::::::::::::::::::::::::::" + " winner_after >>>>>>>>>>>>>> " + winner_after);
            for (int i = 0; i < tickets; i++) {
                try {
                    String randNumber = getNewCustomerUUID();
                    boolean winner = false;
                    if (winner_after > 0 && (i + 1) % winner_after == 0) {
                        winner = true;
                    }
                    if (winner) {
                        // Limits winners to winnerz_required, even if more positions fall on the
                        // interval. A winner counts once its insert succeeds.
                        if (winner_count >= winnerz_required) {
                            winner = false;
                        }
                    }
                    // a duplicate number is retried; any other failure throws and skips this ticket
                    if (addRandomNumberToDb(randNumber, timeStamp, winner, pstmt, conn)) {
                        successfully_added++;
                        if (winner) {
                            winner_count++;
                        }
                    } else {
                        // Repeats this index with a fresh number.
                        i--;
                    }
                } catch (Exception e) {
                    // An exception skips only this ticket index. The loop goes on, and the hour
                    // still reports success.
                    log(e);
                }
            }
            success = true;
        } catch (Exception e) {
            log(e);
        }
        return success;
    }

    /**
     * Returns start shifted by i days through DateConstraint.
     */
    private static String getDate(String start, String end, int i)
    {
        String date = dc.addOrSubtractADays(start, i);
        return date;
    }

    /**
     * Returns true only when a row was inserted. A duplicate number is logged as a warning and
     * returns false; any other failure is thrown. Parameters are cleared only after a successful
     * insert.
     */
    public static boolean addRandomNumberToDb(String randomNumber, String date, boolean winning, PreparedStatement pstmt, Connection conn) throws SQLException
    {
        boolean success = false;
        try {
            pstmt.setString(1, randomNumber);
            pstmt.setBoolean(2, winning);
            pstmt.setString(3, date);

            int affectedRows = pstmt.executeUpdate();
            success = affectedRows > 0;

            pstmt.clearParameters();
        } catch (MySQLIntegrityConstraintViolationException e) {
            if (e.getErrorCode() != DUPLICATE_ENTRY) {
                throw e;
            }
            logger.warn("RANDOM NUMBER [" + randomNumber + "] ALREADY IN USE");
        }
        return success;
    }

    /**
     * Loads the MySQL driver class so DriverManager can resolve constr. A missing driver is only
     * logged, and later connection attempts then fail.
     */
    public static void registerDriver()
    {
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            log(e);
        }
    }

    /**
     * When conn exists, runs SELECT 'TEST' and returns conn if it answers "TEST". Otherwise it
     * opens a new connection only if conn is null or closed, retrying every 500 ms until one
     * opens. An open connection that failed the test is returned as it is.
     */
    public static Connection getConnection()
    {
        if (conn != null) {
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            boolean success = false;
            try {
                pstmt = conn.prepareStatement(SELECT_TEST);
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    success = rs.getString(1).equals("TEST");
                }
            } catch (Exception e) {
                log(e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (SQLException e) {
                    log(e);
                }
                try {
                    if (pstmt != null) {
                        pstmt.close();
                    }
                } catch (SQLException e) {
                    log(e);
                }
                if (success) {
                    return conn;
                }
            }
        }
        int i = 0;
        int maxTries = 100;

        while (true) {
            try {
                while (conn == null || conn.isClosed()) {
                    try {
                        conn = DriverManager.getConnection(constr);
                        i = maxTries;
                    } catch (Exception e) {
                        log(e);
                        i++;
                        try {
                            Thread.sleep(500);
                        } catch (Exception ee) {
                            log(ee);
                        }
                    }
                }
                break;
            } catch (Exception e) {
                log(e);
                try {
                    Thread.sleep(500);
                } catch (Exception ee) {
                    log(ee);
                }
            }
        }
        return conn;
    }
}
