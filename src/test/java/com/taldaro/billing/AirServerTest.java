/*
 * Exercises the AIR billing path against a FakeAir bound to localhost:10010. It runs the
 * command-line Test main and calls the billing classes directly, then checks the XML-RPC request
 * texts FakeAir kept and the codes each call returns. Further tests feed fixed reply strings to
 * the response-code, error-id and member-value parsers.
 */
package com.taldaro.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldaro.FakeAir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class AirServerTest {

	/**
	 * Swaps System.out for a buffer while main runs and restores it in finally, so a throw cannot
	 * leave stdout redirected.
	 */
	private static String runTestMain(String arg) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			com.taldaro.luckydip.Test.main(new String[] { arg });
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void testMainCreditsTheBonusThroughAir() throws Exception {
		// Try-with-resources stops FakeAir and frees port 10010. After that, the call at 301 finds
		// nothing listening and expects false.
		try (FakeAir air = new FakeAir()) {
			assertTrue(runTestMain("242000000002").contains("resp:  [true]"));
			String request = air.requests.get(0);
			// The MSISDN 242000000002 is expected in the request without its leading 242, as
			// 000000002.
			assertTrue(request.contains("<string>000000002</string>"));
			assertTrue(request.contains("<name>dedicatedAccountID</name><value><i4>1</i4>"));
			assertTrue(request.contains("<name>adjustmentAmountRelative</name><value><string>500</string>"));
			// The expiry is 5000 days from today, and only its yyyyMMdd'T' day prefix is compared,
			// so the time of day does not matter.
			Calendar expiry = Calendar.getInstance();
			expiry.add(Calendar.DAY_OF_MONTH, 5000);
			assertTrue(request.contains(new SimpleDateFormat("yyyyMMdd'T'").format(expiry.getTime())));

			// FakeAir sends a zero length to sendResponseHeaders, so the reply goes out chunked
			// and must still parse as success.
			air.chunked = true;
			assertTrue(runTestMain("242000000002").contains("resp:  [true]"));
			air.responseCode = 124;
			assertTrue(runTestMain("242000000002").contains("resp:  [false]"));
		}
		assertTrue(runTestMain("242000000002").contains("resp:  [false]"));
		assertEquals("alice: 242000000001\n", runTestMain("who"));
	}

	@Test
	public void billingClassReadsBalanceCreditsAndDebits() throws Exception {
		try (FakeAir air = new FakeAir()) {
			BillingClassCongoB billing = new BillingClassCongoB();
			billing.init();
			assertEquals(0, billing.extractBalance(billing.balanceRequest("242000000002")));
			assertTrue(air.requests.get(0).contains("<methodName>GetBalanceAndDate</methodName>"));

			// The request is expected to carry the amount +100 and the TALDARO text.
			assertEquals(0, billing.adjustPositiveBalance("242000000002", 7, "TALDARO", "Lucky_dip_positive", 11));
			assertTrue(air.requests.get(1).contains("<string>+100</string>"));
			assertTrue(air.requests.get(1).contains("<string>TALDARO</string>"));

			air.responseCode = 124;
			// A debit of 5 is sent as -5, and the call returns FakeAir's 124 unchanged.
			assertEquals(124, billing.adjustBalance("242000000002", 5, null, null, 0));
			assertTrue(air.requests.get(2).contains("<string>-5</string>"));
			// An amount of 0 returns 0 without reaching AIR: the request count stays at 3.
			assertEquals(0, billing.adjustBalance("242000000002", 0, null, null, 0));
			assertEquals(3, air.requests.size());
		}
	}

	@Test
	public void errorIdsMapToAirServerCodes() {
		assertEquals(AirServerCode.RESP_SUCCESS, AirServerCode.getByErrorId("0"));
		assertEquals(AirServerCode.ERR_NO_BALANCE, AirServerCode.getByErrorId("124"));
		assertEquals(AirServerCode.ERR_SERVER_UNKNOWN_MSISDN, AirServerCode.getByErrorId("-3010"));
		// Both an unlisted number and non-numeric text fall back to ERR_SERVER_FAILED.
		assertEquals(AirServerCode.ERR_SERVER_FAILED, AirServerCode.getByErrorId("999"));
		assertEquals(AirServerCode.ERR_SERVER_FAILED, AirServerCode.getByErrorId("x"));
	}

	@Test
	public void responseCodesAreReadFromTheReply() {
		BillingClassCongoB billing = new BillingClassCongoB();
		RpcApi rpc = new RpcApi();
		// The code is read from an <int> tag as well as from the <i4> tag that FakeAir uses.
		String reply = "<name>responseCode</name><value><int>102</int></value>";
		assertEquals(102, billing.checkResponseCode(reply));
		assertEquals("102", rpc.checkResCode(reply));
		assertEquals(Billing.AIR_SERVER_ERROR, billing.checkResponseCode(null));
		// Any reply containing <fault> gives -1 even when a responseCode member follows.
		assertEquals(-1, billing.checkResponseCode("<fault>" + reply));
		assertEquals("-1", rpc.checkResCode("<fault>" + reply));
		// A value with no type tag gives AIR_REQUEST_ERROR rather than a number.
		assertEquals(Billing.AIR_REQUEST_ERROR, billing.checkResponseCode("<name>responseCode</name><value>0</value>"));
		assertEquals("-1", rpc.checkResCode("<name>other</name>"));
		assertEquals(Billing.NO_BALANCE_RETURNED, billing.extractBalance("<name>responseCode</name>"));
	}

	@Test
	public void memberValueDropsTypeTags() {
		// The newline between name and value must be skipped, and both <i4> and <string> tags are
		// dropped from the result.
		String xml = "<struct><member><name>serviceClassCurrent</name>\n<value><i4>333</i4></value></member>"
				+ "<member><name>currency1</name><value><string>NGN</string></value></member></struct>";
		assertEquals("333", AirServerCharging.getMemberValue("serviceClassCurrent", xml));
		assertEquals("NGN", AirServerCharging.getMemberValue("currency1", xml));
		assertEquals(null, AirServerCharging.getMemberValue("accountValue1", xml));
	}
}
