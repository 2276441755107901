/*
 * Runs RandomNumgerGenerator.main against the test database for a single day, writing its settings
 * into a temporary working directory. It then counts the rows in lucky_dip.ticket per hourly slot.
 * The checks cover hourly volume, how winners are spaced, topping up only the shortfall, and
 * carrying on after the server kills the connection.
 */
package com.taldaro.luckydip;

import static org.junit.Assert.assertEquals;

import com.mysql.jdbc.ResultSetInternalMethods;
import com.mysql.jdbc.StatementInterceptor;
import com.taldaro.TestDb;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RandomNumgerGeneratorTest {
	/**
	 * Both queries take the slot as text such as "2026-01-01 13:00:00".
	 */
	private static final String COUNT = "SELECT COUNT(*) FROM lucky_dip.ticket WHERE date=?";
	private static final String WINNERS = "SELECT COUNT(*) FROM lucky_dip.ticket WHERE date=? AND winning=1";
	/**
	 * Read once at class load from luckydip.properties in the starting working directory.
	 */
	private static final String URL = TestDb.url();
	private Connection conn;

	@Before
	public void setUp() throws Exception {
		conn = TestDb.connect();
		// Clears all tickets so that every count reflects only the rows the test inserts or
		// generates.
		TestDb.exec(conn, "DELETE FROM lucky_dip.ticket");
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	/** Runs the generator from a working directory whose luckydip.properties covers one day. */
	private static void generate(String day, String urlOptions) throws Exception {
		// Overrides the day range and hourly figures in a copy of the real properties, keeping the
		// other keys.
		Path dir = Files.createTempDirectory("luckydip");
		Properties props = RandomNumgerGenerator.getPropertyFile("luckydip.properties");
		props.setProperty("hourly_tickets", "20");
		props.setProperty("winners.per.hour", "7");
		props.setProperty("high.traffic.hours", "5,13");
		props.setProperty("winners.at.high.traffic.percentage", "50");
		props.setProperty("date.from", day);
		props.setProperty("date.to", day);
		props.setProperty("constr", URL + urlOptions);
		try (FileOutputStream out = new FileOutputStream(dir.resolve("luckydip.properties").toFile())) {
			props.store(out, null);
		}
		// The run needs log4j.properties beside luckydip.properties in the temporary directory.
		Files.copy(Paths.get("log4j.properties"), dir.resolve("log4j.properties"));
		String userDir = System.getProperty("user.dir");
		// Points user.dir at the temporary directory for the run and restores it even if main
		// throws.
		System.setProperty("user.dir", dir.toString());
		try {
			RandomNumgerGenerator.main(new String[0]);
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	@Test
	public void fillsEveryHourOfTodayOnce() throws Exception {
		String today = LocalDate.now().toString();
		generate(today, "");
		for (int hour = 0; hour < 24; hour++) {
			String slot = String.format("%s %02d:00:00", today, hour);
			assertEquals(slot, 20, TestDb.count(conn, COUNT, slot));
			// In high-traffic hours 5 and 13 the integer result 7 * 50 / 100 gives 3 winners.
			// Every other hour has 7.
			assertEquals(slot, hour == 5 || hour == 13 ? 3 : 7, TestDb.count(conn, WINNERS, slot));
		}
		// A second run over a full day must add nothing: 24 hours × 20 tickets stays at 480.
		generate(today, "");
		assertEquals(480, TestDb.count(conn, "SELECT COUNT(*) FROM lucky_dip.ticket"));
	}

	@Test
	public void spacesWinnersAndFillsOnlyTheDeficit() throws Exception {
		TestDb.exec(conn, "INSERT INTO lucky_dip.ticket(ticket_number,date,usable) VALUES('OLD1','2026-01-01 09:00:00',1),('OLD2','2026-01-01 09:00:00',0)");
		generate("2026-01-01", "");
		// 20 tickets, 7 winners: every 2nd ticket wins until 7 have won.
		assertEquals("2,4,6,8,10,12,14", winnerPositions("2026-01-01 10:00:00"));
		// High traffic: 7 * 50 / 100 = 3 winners, every 6th ticket.
		assertEquals("6,12,18", winnerPositions("2026-01-01 13:00:00"));
		// The unusable ticket does not count toward the hour: 19 are added beside the usable one.
		assertEquals(21, TestDb.count(conn, COUNT, "2026-01-01 09:00:00"));
	}

	/**
	 * The 30 000 ms timeout fails the test rather than letting it hang if the generator stalls
	 * after the drop.
	 */
	@Test(timeout = 30000)
	public void goesOnOnANewConnectionAfterTheOldOneDrops() throws Exception {
		// The counter is static and shared across runs, so it is reset before each run.
		DropConnection.inserts = 0;
		// Appended with '&', so constr must already carry a query string.
		generate("2026-01-02", "&statementInterceptors=" + DropConnection.class.getName());
		// The connection dropped at the 30th insert, in hour 01; the hours after it are full.
		assertEquals(20, TestDb.count(conn, COUNT, "2026-01-02 02:00:00"));
		assertEquals(20, TestDb.count(conn, COUNT, "2026-01-02 23:00:00"));
	}

	/** Has the server drop the generator's connection at its 30th ticket insert, as an idle timeout would. */
	public static class DropConnection implements StatementInterceptor {
		static int inserts;

		/**
		 * Matches on the statement's text and acts only on exactly the 30th insert. It kills the
		 * generator's server thread from a separate connection. Returning null lets the statement
		 * run as usual.
		 */
		public ResultSetInternalMethods preProcess(String sql, com.mysql.jdbc.Statement statement, com.mysql.jdbc.Connection connection) throws SQLException {
			if (String.valueOf(statement).contains("INSERT INTO lucky_dip.ticket") && ++inserts == 30) {
				try (Connection admin = DriverManager.getConnection(URL)) {
					TestDb.exec(admin, "KILL " + ((com.mysql.jdbc.MySQLConnection) connection).getId());
				}
			}
			return null;
		}

		public ResultSetInternalMethods postProcess(String sql, com.mysql.jdbc.Statement statement, ResultSetInternalMethods rs, com.mysql.jdbc.Connection connection) {
			return null;
		}

		public void init(com.mysql.jdbc.Connection connection, Properties props) {
		}

		/**
		 * True keeps the interceptor off the driver's internal statements, so only the generator's
		 * own inserts are counted.
		 */
		public boolean executeTopLevelOnly() {
			return true;
		}

		public void destroy() {
		}
	}

	/**
	 * Numbers one slot's tickets by id, leaving out the OLD rows, and joins the winners' positions
	 * with commas. It gives null when there is no winner.
	 */
	private String winnerPositions(String slot) throws Exception {
		return TestDb.value(conn, "SELECT GROUP_CONCAT(pos ORDER BY pos) FROM (SELECT ROW_NUMBER() OVER (ORDER BY id) AS pos, winning"
				+ " FROM lucky_dip.ticket WHERE date=? AND ticket_number NOT LIKE 'OLD%') t WHERE winning=1", slot);
	}
}
