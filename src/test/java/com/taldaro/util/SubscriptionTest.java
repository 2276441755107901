/*
 * Checks Subscription against vas.SMSService, reset before each test to NEWS, SPORT and JOKES as
 * ServiceIDs 1 to 3, with no subscribers. It covers subscribing by ID and by keyword, refusing a
 * repeat, unsubscribing once, and service lookups that return null when nothing matches.
 */
package com.taldaro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldaro.TestDb;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SubscriptionTest {
	private static final String MSISDN = "242000000005";
	private Connection conn;

	@Before
	public void setUp() throws Exception {
		conn = TestDb.connect();
		TestDb.services(conn);
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	@Test
	public void subscribesOnceOnly() throws Exception {
		assertFalse(Subscription.isSubscribed(MSISDN, 2, conn));
		assertTrue(Subscription.subscripe(conn, MSISDN, 2, null));
		// A second subscription to the same service returns false and adds no row, so the count
		// stays at 1.
		assertFalse(Subscription.subscripe(conn, MSISDN, 2, "again"));
		assertTrue(Subscription.isSubscribed(MSISDN, 2, conn));
		assertEquals(1, TestDb.count(conn, "SELECT COUNT(*) FROM vas.subscription WHERE msisdn=?", MSISDN));
		assertFalse(Subscription.isSubscribed(MSISDN, -1, conn));
	}

	@Test
	public void unsubscribesOnlyAnExistingSubscription() throws Exception {
		Subscription subscription = new Subscription();
		// The lowercase keyword "sport" resolves to SPORT, ServiceID 2.
		assertTrue(subscription.subscripe(MSISDN, "sport", null, conn));
		assertTrue(subscription.unsubscripe(conn, MSISDN, 2));
		assertFalse(Subscription.isSubscribed(MSISDN, 2, conn));
		// Removing a subscription that is already gone returns false.
		assertFalse(subscription.unsubscripe(conn, MSISDN, 2));
		assertFalse(subscription.subscripe(MSISDN, "unknown", null, conn));
	}

	@Test
	public void findsServiceByIdAndKeyword() {
		assertEquals("You are subscribed to Jokes", Subscription.getSMSServiceFromServiceid(conn, 3).getSubscription_text());
		assertEquals(1, Subscription.getSMSServiceFromKeyword(conn, "NEWS").getServiceid());
		// Unknown IDs and keywords give null rather than throwing.
		assertNull(Subscription.getSMSServiceFromServiceid(conn, 9));
		assertNull(Subscription.getSMSServiceFromKeyword(conn, "NONE"));
	}
}
