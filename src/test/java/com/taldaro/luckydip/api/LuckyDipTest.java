/*
 * Checks the lucky-dip draw for the CongoB and CelcomMalaysia implementations on a database reset
 * before each test. The reset leaves one subscriber on service 7, fixed winner and loser texts,
 * and an SMPP row with shortcode 2020. Each test plants tickets in the current hour and runs a
 * draw, with or without a FakeAir. It then reads back the queued SMS, the ticket's usable flag,
 * used_tickets and air_responses.
 */
package com.taldaro.luckydip.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldaro.FakeAir;
import com.taldaro.TestDb;
import com.taldaro.util.Subscription;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LuckyDipTest {
	private static final String MSISDN = "242000000002";
	/**
	 * A MySQL expression for half past the current hour, so planted tickets always fall within the
	 * hour being drawn.
	 */
	private static final String THIS_HOUR = "DATE_FORMAT(NOW(),'%Y-%m-%d %H:30:00')";
	private Connection conn;
	private int smppId;

	@Before
	public void setUp() throws Exception {
		conn = TestDb.connect();
		TestDb.exec(conn, "TRUNCATE lucky_dip.ticket");
		for (String table : new String[] { "lucky_dip.used_tickets", "lucky_dip.air_responses",
				"vas.subscription", "vas.SMPP", "vas.SMPPToSend" }) {
			TestDb.exec(conn, "DELETE FROM " + table);
		}
		// With no test_msisdns row, no allow-list applies. onlyListedAndSubscribedNumbersDraw adds
		// one later.
		TestDb.exec(conn, "DELETE FROM lucky_dip.settings WHERE `key`='test_msisdns'");
		// REPLACE keeps reruns from duplicating the texts that draws append after the ticket
		// number.
		TestDb.exec(conn, "REPLACE INTO lucky_dip.messages(type,number,message) VALUES('WINNER_TEXT',1,'You won airtime'),('LOSER_TEXT',1,'Try again')");
		TestDb.exec(conn, "INSERT INTO vas.SMPP(Shortcode,Enabled) VALUES('2020',1)");
		smppId = TestDb.count(conn, "SELECT ID FROM vas.SMPP WHERE Shortcode='2020'");
		// Only service 7 is subscribed, so draws for service 8 are expected to give null.
		Subscription.subscripe(conn, MSISDN, 7, null);
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	/**
	 * Returns the new ticket's id, looked up by its number, so numbers must be unique within a
	 * test.
	 */
	private int ticket(String number, int winning) throws Exception {
		TestDb.exec(conn, "INSERT INTO lucky_dip.ticket(ticket_number,winning,date) VALUES(?,?," + THIS_HOUR + ")", number, winning);
		return TestDb.count(conn, "SELECT id FROM lucky_dip.ticket WHERE ticket_number=?", number);
	}

	/**
	 * A drawn ticket is expected to become unusable and appear in used_tickets with its winner
	 * flag. Its AIR outcome is logged under transaction_id equal to the ticket id.
	 */
	private void assertDrawn(int ticketId, int winner, int airResp) throws Exception {
		assertEquals(0, TestDb.count(conn, "SELECT usable FROM lucky_dip.ticket WHERE id=?", ticketId));
		assertEquals(winner, TestDb.count(conn, "SELECT winner FROM lucky_dip.used_tickets WHERE ticket_id=? AND msisdn=?", ticketId, MSISDN));
		assertEquals(airResp, TestDb.count(conn, "SELECT resp FROM lucky_dip.air_responses WHERE transaction_id=? AND msisdn=?", ticketId, MSISDN));
	}

	@Test
	public void congoBQueuesTheTicketAndCreditsTheWinner() throws Exception {
		// A usable ticket from the previous hour must not be drawn in place of WIN00001.
		TestDb.exec(conn, "INSERT INTO lucky_dip.ticket(ticket_number,date) VALUES('LASTHOUR',NOW() - INTERVAL 1 HOUR)");
		int id = ticket("WIN00001", 1);
		try (FakeAir air = new FakeAir()) {
			new LuckyDipCongoB().sendTicketSMSUsingSMPPToSend(MSISDN, "2020", 7, conn);
			// FakeAir answers 0, so the credit is logged as resp 0 and the MSISDN is sent as its
			// last nine digits.
			assertTrue(air.requests.get(0).contains("<string>000000002</string>"));
		}
		assertEquals("WIN00001 You won airtime", TestDb.value(conn, "SELECT SMS FROM vas.SMPPToSend WHERE SMPPID=? AND Receiver=? AND SendFrom='2020'", smppId, MSISDN));
		assertDrawn(id, 1, 0);
	}

	@Test
	public void congoBLogsAFailedCreditWhenAirIsDown() throws Exception {
		int id = ticket("WIN00002", 1);
		assertEquals("WIN00002 You won airtime", new LuckyDipCongoB().getTailSMS(MSISDN, 7, conn));
		assertDrawn(id, 1, 1);
	}

	@Test
	public void celcomGivesTheTicketAndLogsNoCredit() throws Exception {
		int id = ticket("CEL00001", 1);
		// Obtained from the factory by full class name, with no AIR server running.
		LuckyDipI celcom = LuckyDipFactory.getLuckyDipClass("com.taldaro.luckydip.api.LuckyDipCelcomMalaysia");
		celcom.sendTicketSMSUsingSMPPToSend(MSISDN, "2020", 7, conn);
		assertEquals("CEL00001 You won airtime", TestDb.value(conn, "SELECT SMS FROM vas.SMPPToSend WHERE SMPPID=?", smppId));
		assertDrawn(id, 1, 1);
	}

	@Test
	public void losersGetNoPrize() throws Exception {
		// Two losing tickets, because the two draws below each take one.
		ticket("LOSE0001", 0);
		ticket("LOSE0002", 0);
		try (FakeAir air = new FakeAir()) {
			assertTrue(new LuckyDipCongoB().getTailSMS(MSISDN, 7, conn).endsWith(" Try again"));
			assertTrue(new LuckyDipCelcomMalaysia().getTailSMS(MSISDN, 7, conn).endsWith(" Try again"));
			// Losers cause no AIR request and no air_responses row.
			assertTrue(air.requests.isEmpty());
		}
		assertEquals(0, TestDb.count(conn, "SELECT COUNT(*) FROM lucky_dip.air_responses"));
	}

	@Test
	public void noTicketThisHourSendsNothing() throws Exception {
		for (LuckyDipI dip : new LuckyDipI[] { new LuckyDipCongoB(), new LuckyDipCelcomMalaysia() }) {
			assertNull(dip.getTicket(Settings.NO_BIAS, conn));
			dip.sendTicketSMSUsingSMPPToSend(MSISDN, "2020", 7, conn);
		}
		assertEquals(0, TestDb.count(conn, "SELECT COUNT(*) FROM vas.SMPPToSend"));
	}

	@Test
	public void drawsOnlyUsableTicketsOfTheCurrentHour() throws Exception {
		// Five past tickets, five usable current ones and five unusable current ones. Ten draws
		// must each return a NOW ticket.
		for (int i = 1; i <= 5; i++) {
			TestDb.exec(conn, "INSERT INTO lucky_dip.ticket(ticket_number,date) VALUES(?,NOW() - INTERVAL 1 HOUR)", "PAST000" + i);
		}
		for (int i = 1; i <= 5; i++) {
			ticket("NOW0000" + i, 0);
		}
		for (int i = 1; i <= 5; i++) {
			TestDb.exec(conn, "UPDATE lucky_dip.ticket SET usable=0 WHERE id=?", ticket("USED000" + i, 0));
		}
		for (LuckyDipI dip : new LuckyDipI[] { new LuckyDipCongoB(), new LuckyDipCelcomMalaysia() }) {
			for (int i = 0; i < 5; i++) {
				assertTrue(dip.getTicket(Settings.NO_BIAS, conn).getTicket_number().startsWith("NOW"));
			}
		}
	}

	@Test
	public void onlyListedAndSubscribedNumbersDraw() throws Exception {
		int id = ticket("GATE0001", 0);
		for (LuckyDipI dip : new LuckyDipI[] { new LuckyDipCongoB(), new LuckyDipCelcomMalaysia() }) {
			// 242000000003 has no subscription, and MSISDN asks for service 8 rather than 7, so
			// neither draws.
			dip.sendTicketSMSUsingSMPPToSend("242000000003", "2020", 7, conn);
			assertNull(dip.getTailSMS(MSISDN, 8, conn));
		}
		// The listed numbers leave out MSISDN, so even its service-7 draws send nothing, and the
		// ticket stays usable.
		TestDb.exec(conn, "INSERT INTO lucky_dip.settings(`key`,`value`) VALUES('test_msisdns','242000000009,242000000010')");
		for (LuckyDipI dip : new LuckyDipI[] { new LuckyDipCongoB(), new LuckyDipCelcomMalaysia() }) {
			dip.sendTicketSMSUsingSMPPToSend(MSISDN, "2020", 7, conn);
		}
		assertEquals(0, TestDb.count(conn, "SELECT COUNT(*) FROM vas.SMPPToSend"));
		assertEquals(1, TestDb.count(conn, "SELECT usable FROM lucky_dip.ticket WHERE id=?", id));
	}

	@Test
	public void mainsTimeTenDrawsEach() throws Exception {
		int logged = TestDb.count(conn, "SELECT COUNT(*) FROM lucky_dip.log");
		LuckyDipCongoB.main(new String[] { TestDb.url() });
		LuckyDipCelcomMalaysia.main(new String[] { TestDb.url() });
		// Each main is expected to add ten rows to lucky_dip.log.
		assertEquals(logged + 20, TestDb.count(conn, "SELECT COUNT(*) FROM lucky_dip.log"));
	}

	@Test
	public void factoryMainPrintsGabon() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			LuckyDipFactory.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("LuckyDipGabon", buffer.toString().trim());
	}
}
