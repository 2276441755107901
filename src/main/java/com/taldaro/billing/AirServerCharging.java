/*
 * Talks to AIR charging servers over HTTP by filling XML request templates and reading the XML
 * replies with plain string searches. init must run before any request: through loadProperties it
 * fills the shared static server list, credentials, pooled HTTP client and the balance and adjust
 * templates, once per process. balanceRequest and the two adjust methods put values into a
 * template and hand it to sendRpcRequest, which picks the next server in rotation and returns the
 * raw body or null. checkResponseCode, extractBalance and getMemberValue then pull values out of
 * that body.
 */
package com.taldaro.billing;

import taldaro.util.PropertyLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;


/**
 * Subclasses supply hasBalance and charge; this class supplies the transport and the balance
 * adjustments they can call.
 */
public abstract class AirServerCharging extends Billing {

	@Override
	public final int getFactor() {
		return factor;
	}

	public final void setFactor(int factor) {
		this.factor = factor;
	}	

	
	private static Logger logger = Logger.getLogger(AirServerCharging.class);

	/**
	 * Filled by loadProperties and shared by all instances; the setters below also write these
	 * statics, so a change through one instance affects every instance.
	 */
	private static String[] servers;
	private static String username;
	private static String password;
	private static String userAgent;
	private static String balanceXML;
	private static String adjustXML;
	/**
	 * Per-instance multiplier applied to every adjusted amount, e.g. amount 50 with factor 100 is
	 * sent as 5000; balance requests do not use it.
	 */
	public int factor =1;
	
	/**
	 * Index of the server last handed out by getAirServer; it starts at 0, so with several servers
	 * the first request goes to servers[1].
	 */
	private static int currentAirServer = 0;
	
	private static DefaultHttpClient httpClient;
	
	public final String getUsername() {
		return username;
	}

	public final void setUsername(String username) {
		AirServerCharging.username = username;
	}
	
	public final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
		AirServerCharging.password = password;
	}
	
	public final String getUserAgent() {
		return userAgent;
	}
	
	public final void setUserAgent(String userAgent) {
		AirServerCharging.userAgent = userAgent;
	}
	
	/**
	 * Reads under the same class lock that loadProperties holds, so a template set there is
	 * visible here.
	 */
	private static synchronized String getBalanceXML() {
		return balanceXML;
	}
	
	protected static synchronized String getAdjustXML() {
		return adjustXML;
	}
	
//	 set up charging credentials
	
	
	public void init() {
		// A null template means loading has not finished; loadProperties rechecks under the lock,
		// so concurrent callers load only once.
		if (getBalanceXML() == null) {
			loadProperties();
		}
	}

	protected void loadProperties()
	{
		synchronized (AirServerCharging.class) {
		
			if (balanceXML != null)  return;

			Properties smsProperties = PropertyLoader.getPropertyFile("sms.properties");
			Properties billingProperties = new Properties();
			try {
				// A missing or unreadable RpcServer.cfg is only logged; loading goes on with empty
				// properties, which leaves no servers and null credentials.
				billingProperties.load(new FileInputStream(new File(smsProperties.getProperty("billingPath") + "/RpcServer.cfg")));
			} catch (Exception e) {
				logger.warn("Failed to load properties file - " + e, e);
			}

			logger.debug("Load billing files from " + smsProperties.getProperty("billingPath"));
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(schemeRegistry);
			// The pool allows 200 connections overall and 10 per server; only the http scheme is
			// registered, with 80 as its default port.
			cm.setMaxTotal(200);
			cm.setDefaultMaxPerRoute(10);

			httpClient = new DefaultHttpClient(cm);

			userAgent = billingProperties.getProperty("USER_AGENT");

			username = billingProperties.getProperty("USERNAME");
			password = billingProperties.getProperty("PASSWORD");

			// Upper-case keys win; the lower-case pair is read only when USERNAME is absent.
			if (username == null) {
				username = billingProperties.getProperty("username");
				password = billingProperties.getProperty("password");
			}
			
			int i = 1;
			Vector<String> loadedServers = new Vector<String>();
			String server = "";

			// Collects RPC_SERVER1, RPC_SERVER2 and so on, stopping at the first missing number,
			// so a gap hides every later entry.
			while (true) {
				server = billingProperties.getProperty("RPC_SERVER" + i);
				logger.debug("Load Server " + server);
				if (server == null) break;

				loadedServers.add(server);
				i++;
			}

			servers = new String[loadedServers.size()];
			for (i = 0; i < loadedServers.size(); i++) {
				servers[i] = loadedServers.elementAt(i);
			}
			
			
			if (username != null && username.length() > 0) {
				logger.debug("setup username : " + username);
				logger.debug("setup password : ****");

				for (i = 0; i < servers.length; i++) {
					String server1 = servers[i];
					String ip = server1.substring(7, server1.lastIndexOf(':'));

					httpClient.getCredentialsProvider().setCredentials(
							new AuthScope(ip, 10010),
							new UsernamePasswordCredentials(username, password));
				}

			}

			logger.debug("Loaded " + loadedServers.size() + " Air servers");
			 //set up the templates
			balanceXML = readFile (smsProperties.getProperty("billingPath") + "/requestBal.xml");
			adjustXML = readFile (smsProperties.getProperty("billingPath")+"/requestAdj.xml");
		}
	}

	
	/**
	 * Keeps only the first line of the file, so each template must fit on one line; a missing file
	 * is logged at debug level and yields an empty template.
	 */
	private String readFile (String filename)
	{
		StringBuilder retval = new StringBuilder(100);
		String line = "";
		try {
			BufferedReader br = new BufferedReader (new FileReader (filename));
			if ((line = br.readLine()) != null)
			{
				retval.append(line);
			}

		} catch (Exception e)
		{
			logger.debug(e,e);
		}

		return retval.toString();		
	}

	/**
	 * Needs init first, since the template is null until then. MSISDN gets the trimmed number,
	 * TIMESTAMP the current time in yyyyMMdd'T'HH:mm:ss+0000 form, and TRANSID the current epoch
	 * milliseconds.
	 */
	protected String balanceRequest(String msisdn) {
		String result = null;

		String xml = getBalanceXML();
		// send request to AIR
		xml = xml.replaceAll("MSISDN", msisdn.trim());
		xml = xml.replaceAll("TIMESTAMP",new SimpleDateFormat("yyyyMMdd_HH:mm:ss+0000").format(new Date()).replace("_", "T"));
		xml = xml.replaceAll("TRANSID", "" + System.currentTimeMillis());
		// note, the sendRequest method will return null if it cannot connect.
		result = sendRpcRequest(xml);
		return result;
	}
	
	/**
	 * Same flow as adjustBalance, but it credits: AMOUNT becomes + followed by amount times
	 * factor.
	 */
	protected  int adjustPositiveBalance(String msisdn, int amount, String data1, String data2, int transactionId)
	{
		logger.info("{LUCKY_DIP: We have a winner. ["+msisdn+"] adding ("+(amount*factor)+" XAF)} to their account");
		
		String result = null;
					
		String xml = getAdjustXML();
		// A zero amount returns SUCCESS without contacting any server; the log line above is still
		// written.
		if (amount == 0) return SUCCESS;
		xml = xml.replaceAll ("MSISDN", msisdn.trim());
		xml = xml.replaceAll("AMOUNT", "+" + amount*factor);

		if (data1 != null) {
			// replaceAll reads its replacement text as a regex replacement, so a $ or backslash in
			// data1 or data2 is taken as a group reference or escape.
			xml = xml.replaceAll("DATA1", data1);
		}

		if (data2 != null) {
			xml = xml.replaceAll("DATA2", data2);
		}

		// With transactionId 0 the TRANSID placeholder stays in the request unchanged.
		if (transactionId != 0) {
			xml = xml.replaceAll("TRANSID", "" + transactionId);
		}

		// send request to AIR	
		xml = xml.replaceAll("MSISDN", msisdn);
		xml = xml.replaceAll("TIMESTAMP",new SimpleDateFormat("yyyyMMdd_HH:mm:ss+0000").format(new Date()).replace("_", "T"));
		result = sendRpcRequest(xml);
		// note, the sendRequest method will return null if it cannot connect.
		int i = 0;
		
		// Each retry goes to the next server in rotation; with the first attempt this makes at
		// most 21 sends, after which a null result becomes AIR_SERVER_ERROR in checkResponseCode.
		while (result == null)
		{
			i++;
			result = sendRpcRequest(xml);
			if (i == 20) break;
		}

		// check to see if the request succeeded
		int responseCode = checkResponseCode(result); 
		if (responseCode == AirServerCode.ERR_NO_BALANCE.getError()) {
			// serverIP holds the URL of this instance's most recent send, the one that produced
			// this reply.
			logger.info("Error code 124 from server "+serverIP);
		}
		return responseCode;
	}
	
	
	/**
	 * Debits: AMOUNT becomes - followed by amount times factor, e.g. 50 with factor 100 sends
	 * -5000. Returns the server's responseCode, 0 on success, or one of the Billing error
	 * constants.
	 */
	protected  int adjustBalance(String msisdn, int amount, String data1, String data2, int transactionId)
	{
		String result = null;
					
		String xml = getAdjustXML();
		if (amount == 0) return SUCCESS;
		xml = xml.replaceAll ("MSISDN", msisdn.trim());
		xml = xml.replaceAll("AMOUNT", "-" + amount*factor);

		if (data1 != null) {
			xml = xml.replaceAll("DATA1", data1);
		}

		if (data2 != null) {
			xml = xml.replaceAll("DATA2", data2);
		}

		if (transactionId != 0) {
			xml = xml.replaceAll("TRANSID", "" + transactionId);
		}

		// send request to AIR	
		xml = xml.replaceAll("MSISDN", msisdn);
		xml = xml.replaceAll("TIMESTAMP",new SimpleDateFormat("yyyyMMdd_HH:mm:ss+0000").format(new Date()).replace("_", "T"));
		result = sendRpcRequest(xml);
		// note, the sendRequest method will return null if it cannot connect.
		int i = 0;
		
		while (result == null)
		{
			i++;
			result = sendRpcRequest(xml);
			if (i == 20) break;
		}

		// check to see if the request succeeded
		int responseCode = checkResponseCode(result); 
		if (responseCode == AirServerCode.ERR_NO_BALANCE.getError()) {
			logger.info("Error code 124 from server "+serverIP);
		}
		return responseCode;
	}
	
	private String serverIP ="";
	/**
	 * Returns the raw response body, decoded with the platform default charset, or null when any
	 * exception occurs, including a null client before init or a null response.
	 */
	protected String sendRpcRequest(String xmlReq) {
		
		String ret = null;
		String server = getAirServer();

		HttpPost post = new HttpPost(server);

		serverIP = server;
		
		logger.debug("Try Airserver :" + server);
		// add header
		post.setHeader("Content-Type", "text/xml");
		post.setHeader("Connection", "Keep-Alive");
		post.setHeader("User-Agent", userAgent);
		logger.debug("userAgent"+userAgent);
		post.setHeader("Host", "Exampleco");
		
		try {
			logger.debug("create request body");
			Calendar before = Calendar.getInstance();
			
			HttpEntity requestBody = new StringEntity(xmlReq, "UTF-8");
			logger.debug("set request body");
			
			post.setEntity(requestBody);
			logger.debug("create context");
			
			BasicHttpContext context = new BasicHttpContext();

			// Besides the per-host credentials set in loadProperties, a Basic auth header is added
			// up front, so the first request needs no challenge round trip.
			if (username != null) {
				logger.debug("Set username & password : " + username);
				
				UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username,password);
				BasicScheme bs = new BasicScheme();
				Header authHeader = bs.authenticate(creds, post);
				
				post.addHeader(authHeader);
			}
			logger.debug("before execute");
			if (httpClient == null) {
			
				logger.debug("httpClient is null!!!!");
			}
			HttpResponse response = httpClient.execute(post, context);
			logger.debug("after execute");
			if (response == null) {
				logger.debug("RESPONSE IS NULL");
			}
			
			Calendar after = Calendar.getInstance();
			logger.debug("Status :" + response.getStatusLine() + " Response time " + (after.getTimeInMillis() - before.getTimeInMillis()));
			HttpEntity entity = response.getEntity();
			
			byte[] output = EntityUtils.toByteArray(entity);
			ret = new String(output);

		} catch (UnsupportedEncodingException e) {
		
			logger.error("UnsupportedEncodingException");
			
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			logger.error("ClientProtocolException");
			e.printStackTrace();
		} catch (IOException e) {
			logger.error("IOException");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Round robin under the class lock: with three servers, successive calls return indexes 1, 2,
	 * 0, 1. With no servers loaded, servers[0] throws ArrayIndexOutOfBoundsException.
	 */
	private static synchronized String getAirServer() {
		// will shift through the different air servers.
		if (currentAirServer < servers.length - 1) {
			currentAirServer++;
		} else {
			currentAirServer = 0;
		}

		return  servers[currentAirServer];
	}
	
	/**
	 * Reads the integer in the first <string> element after the text accountValue1, e.g.
	 * <name>accountValue1</name><value><string>0</string> gives 0. Returns NO_BALANCE_RETURNED
	 * when the reply is null or lacks either marker; a non-numeric value throws
	 * NumberFormatException.
	 */
	public int extractBalance (String xmlResponse)
	{
		int ret = NO_BALANCE_RETURNED;

		if (xmlResponse == null) return ret;
		if (xmlResponse.indexOf("accountValue1") != -1)
		{
		
			int startOfTitle = xmlResponse.indexOf("accountValue1");
			if (startOfTitle < 0)
			{
				
				return ret;
			}
	
			int startOfIntTag = xmlResponse.indexOf("<string>", startOfTitle);
			if (startOfIntTag == -1)
			{
				
				return ret;
			}
	
			int startOfCode = xmlResponse.indexOf(">", startOfIntTag) + 1;
			int endOfCode = xmlResponse.indexOf("<", startOfCode);
	
			String xmlResponseCode = xmlResponse.substring(startOfCode, endOfCode);
			ret = Integer.parseInt(xmlResponseCode);
			return ret;
		}
		
		return ret;
	}
	
	/**
	 * Newlines are stripped first so a name and its value sit side by side. For
	 * serviceClassCurrent the position moves 6+19+7 = 32 characters past the match to just after
	 * </name>, then 7 more past <value>, giving <i4>333</i4>; the loop then peels the tag, keeping
	 * characters 4 to length minus 5, which leaves 333. Returns null for null xml or a missing
	 * name.
	 */
	public static String getMemberValue(String name,String xml)
	{
		String retval = null;
		String tag = null;
		
		if (null == xml)
		{
			
			return retval;
		}
		xml = xml.replaceAll("\n", "");
		
		
		int pos = xml.indexOf("<name>"+name+"</name>");
		if (pos > 0)
		{
			pos = pos+6+name.length()+7;
			int end = xml.indexOf("</value>", pos);
			if (end < xml.length())
			{
				retval = xml.substring(pos+7, end);
				
				// strip nested type tags such as <string> or <i4>
				while (retval.indexOf("<") == 0)
				{
					tag = retval.substring(1, retval.indexOf(">"));
					retval = retval.substring(tag.length()+2,retval.length()-3-tag.length());
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Prints the serviceClassCurrent value of a sample balance reply, which is 333.
	 */
	public static void main(String[] args) {
		
		String sampleResponse = "<methodResponse>\n"+
"<params>\n"+
"<param>\n"+
"<value>\n"+
"<struct>\n"+
"<member>\n"+

"<name>accountFlags</name>\n"+
"<value><string>10000000</string></value>\n"+
"</member>\n"+
"<member>\n"+
"<name>accountValue1</name>\n"+
"<value><string>0</string></value>\n"+
"</member>\n"+
"<member>\n"+
"<name>creditClearanceDate</name>\n"+
"<value><dateTime.iso8601>20150311T00:00:00+0000</dateTime.iso8601></value>\n"+
"</member>\n"+
"<member>\n"+
"<name>currency1</name>\n"+
"<value><string>NGN</string></value>\n"+
"</member>\n"+
"<member>\n"+
"<name>currentLanguageID</name>\n"+
"<value><i4>1</i4></value>\n"+
"</member>\n"+
"<member>\n"+
"<name>responseCode</name>\n"+
"<value><i4>0</i4></value>\n"+
"</member>\n"+
"<member>\n"+
"<name>serviceClassCurrent</name>\n"+
"<value><i4>333</i4></value>\n"+
"</member>\n"+
"<member>\n"+
"<name>serviceFeeDate</name>\n"+
"<value><dateTime.iso8601>20141210T00:00:00+0000</dateTime.iso8601></value>\n"+
"</member>\n"+
"<member>\n"+

"<name>serviceRemovalDate</name>\n"+
"<value><dateTime.iso8601>20150310T00:00:00+0000</dateTime.iso8601></value>\n"+
"</member>\n"+
"<member>\n"+

"<name>supervisionDate</name>\n"+
"<value";
		
		System.out.print (getMemberValue("serviceClassCurrent",sampleResponse));
	}
	
	/**
	 * Returns AIR_SERVER_ERROR for a null reply, -1 when the body contains the text fault
	 * anywhere, and AIR_REQUEST_ERROR when there is no responseCode or no <i4> or <int> tag after
	 * it; otherwise it returns the parsed code, e.g. <name>responseCode</name><value><i4>124</i4>
	 * gives 124, matching ERR_NO_BALANCE.
	 */
	public int checkResponseCode (String xmlResponse) {
		int ret = -1;

		if (xmlResponse == null) return AIR_SERVER_ERROR;
		if (xmlResponse.indexOf("fault") == -1)
		{
			String xmlResponseCode = "";
			int startOfTitle = xmlResponse.indexOf("responseCode");
			if (startOfTitle >= 0)
			{
				int startOfIntTag = xmlResponse.indexOf("<i4>", startOfTitle);
				if (startOfIntTag == -1)
				{
					startOfIntTag =  xmlResponse.indexOf("<int>", startOfTitle);
				}
		
				if (startOfIntTag == -1)
				{
					logger.debug(xmlResponse);
					ret = AIR_REQUEST_ERROR;
					return ret;
				}
		
				int startOfCode = xmlResponse.indexOf(">", startOfIntTag) + 1;
				int endOfCode = xmlResponse.indexOf("<", startOfCode);
		
				xmlResponseCode = xmlResponse.substring(startOfCode, endOfCode);
				if (xmlResponseCode.equals("0"))
				{
					ret = SUCCESS;
				}
		
				ret = Integer.parseInt(xmlResponseCode);
			}
			else ret = AIR_REQUEST_ERROR;

		}
		return ret;
	}
	
}
