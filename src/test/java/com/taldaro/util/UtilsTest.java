/*
 * Runs Utils against the test database: settings are written and read back, and messages are read
 * by type and number. Both missing cases must throw.
 */
package com.taldaro.util;

import static org.junit.Assert.assertEquals;

import com.taldaro.TestDb;
import com.taldaro.luckydip.api.MessageNotSetException;
import com.taldaro.luckydip.api.MessageType;
import com.taldaro.luckydip.api.NoSettingException;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UtilsTest {
	private Connection conn;

	@Before
	public void setUp() throws Exception {
		conn = TestDb.connect();
		// REPLACE leaves exactly one WINNER_TEXT 1 row however often the tests run.
		TestDb.exec(conn, "REPLACE INTO lucky_dip.messages(type,number,message) VALUES('WINNER_TEXT',1,'You won')");
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	@Test
	public void settingIsReadAndRewritten() throws Exception {
		// setSetting only updates, so a ticket_count row must already exist in lucky_dip.settings.
		Utils.setSetting("ticket_count", "41", conn);
		assertEquals("41", Utils.getSetting("ticket_count", conn));
		Utils.setSetting("ticket_count", "42", conn);
		assertEquals("42", Utils.getSetting("ticket_count", conn));
	}

	@Test(expected = NoSettingException.class)
	public void missingSettingThrows() throws Exception {
		Utils.getSetting("no_such_key", conn);
	}

	@Test
	public void messageIsFoundByTypeAndNumber() throws Exception {
		assertEquals("You won", Utils.getMessage(MessageType.WINNER_TEXT, 1, conn));
	}

	@Test(expected = MessageNotSetException.class)
	public void missingMessageThrows() throws Exception {
		// Number 99 has no row, which takes getMessage's fall-through throw.
		Utils.getMessage(MessageType.WINNER_TEXT, 99, conn);
	}
}
