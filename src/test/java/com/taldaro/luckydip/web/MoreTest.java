/*
 * Starts Jetty once for the class on a free port, serving src/main/webapp with JNDI from
 * jetty-env.xml. It then calls /More over HTTP as subscriber 242000000001. Before each test,
 * services 1 to 3 are reset and only NEWS is subscribed. The checks cover listing the unsubscribed
 * services and choosing one by its position in that list.
 */
package com.taldaro.luckydip.web;

import static org.junit.Assert.assertEquals;

import com.taldaro.TestDb;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * More as Jetty serves it: src/main/webapp with its web.xml and the jetty-env.xml DataSource.
 */
public class MoreTest {
	private static final String LIST = "REPLY number of desired service";
	private static final String SORRY = "Sorry, problem occurred please try again.";
	private static Server server;
	private static Connection conn;

	@BeforeClass
	public static void startHost() throws Exception {
		conn = TestDb.connect();
		// REPLACE writes the marketed keywords whether or not the row already exists.
		TestDb.exec(conn, "REPLACE INTO lucky_dip.settings(`key`,`value`) VALUES('marketed_keywords','news,sport,jokes')");
		// Port 0 lets the OS choose a free port. get reads the real port back from the connector.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Env and Plus configurations bind the jetty-env.xml DataSource into JNDI for the webapp.
		webapp.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new EnvConfiguration(), new PlusConfiguration() });
		// Makes the webapp load classes from the test classpath first.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		server.stop();
		conn.close();
	}

	@Before
	public void setUp() throws Exception {
		TestDb.services(conn);
		// With NEWS (ServiceID 1) subscribed, the listing starts at Sport.
		TestDb.exec(conn, "INSERT INTO vas.subscription(msisdn,serviceid,timestamp) VALUES('242000000001',1,NOW())");
	}

	private static String get(String msg, String extra) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// msg is URL-encoded here, while extra is appended as given and must already be encoded.
		URL url = new URL("http://localhost:" + port + "/More?msisdn=242000000001&msg=" + URLEncoder.encode(msg, "UTF-8") + extra);
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void moreListsTheServicesNotSubscribed() throws Exception {
		assertEquals("1. Sport scores\n2. Jokes\n" + LIST, get("MORE", ""));
		// A test parameter of <b> is expected back HTML-escaped after the prefix, ahead of the
		// normal listing.
		assertEquals("Broda: &lt;b&gt;1. Sport scores\n2. Jokes\n" + LIST, get("next", "&test=%3Cb%3E"));
	}

	@Test
	public void aNumberSubscribesToThatListedService() throws Exception {
		// Only 2 services are listed, so 3 is out of range. "SUB 2" picks Jokes, the second
		// listed, although its ServiceID is 3.
		assertEquals(SORRY, get("SUB 3", ""));
		assertEquals("You are subscribed to Jokes", get("SUB 2", ""));
		assertEquals("1. Sport scores\n" + LIST, get("More", ""));
		assertEquals("You are subscribed to Sport scores", get("1", ""));
		// A non-numeric choice gets the same apology. The subscriber ends with NEWS, JOKES and
		// SPORT: 3 rows.
		assertEquals(SORRY, get("SUB two", ""));
		assertEquals(3, TestDb.count(conn, "SELECT COUNT(*) FROM vas.subscription WHERE msisdn='242000000001'"));
	}
}
