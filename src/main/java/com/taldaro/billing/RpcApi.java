/*
 * Builds XML-RPC requests from template files, posts them over HTTP with Basic authentication, and
 * pulls single values out of the XML reply by plain string search. The constructor loads three
 * templates into a static Properties object. Exec fills the bonus template through
 * prepareXmlRequest, sends it with sendRpcRequest, reads the code with checkResCode and maps it
 * through AirServerCode. Server, user agent, username and password must be set before Exec,
 * because they go straight into the connection. Exec records the outcome in the instance fields
 * sError, lastSuccess and invalidMsisdn, which later getters read.
 */
package com.taldaro.billing;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

public class RpcApi
{

    static Logger logger = Logger.getLogger(RpcApi.class);
    /**
     * Static, and replaced by each constructor run, so all instances use whichever templates were
     * loaded most recently.
     */
    private static Properties props;
    public String serviceClass = "0";
    private String server = "";
    private String userAgent = "";

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
    static int updatedRows = -1;
    /**
     * Set to true by Exec when the reply maps to the invalid-MSISDN code, and never reset in the
     * code shown, so it stays true for the life of the instance.
     */
    public boolean invalidMsisdn = false;
    /**
     * Code strings as they appear inside the reply's integer tag; checkResCode compares only
     * against RESP_SUCCESS, and Exec maps every other code through AirServerCode.
     */
    public static final String RESP_SUCCESS = "0";
    public static final String ERR_NO_BALANCE = "2";
    public static final String ERR_INVALID_MSISDN = "4";
    public static final String ERR_INVALID_PARAM = "5";
    public static final String ERR_NO_PARAM = "6";
    public static final String ERR_SERVER_FAILED = "7";
    public static final String ERR_SERVER_UNKNOWN_MSISDN = "8";
    public static final String ERR_ACCOUNT_NOT_ACTIVE = "9";
    /**
     * Prepended to template filenames with no separator added, so it has to end with a slash.
     */
    public static String homepath = "/home/taldaro/billing/";
    public String sError = null;
    String transid = null;
    private String responseCode = "-1";
    private String username;
    private String password;
    /**
     * Despite its name it also holds the failure code, or a full "RESP," message when the reply
     * was empty.
     */
    private String lastSuccess;

    /**
     * Each template gets two leading newlines and one trailing newline. A file that cannot be read
     * gives an empty body, so only the newlines are stored.
     */
    public RpcApi()
    {
        props = new Properties();
        props.put("BALANCE", "\n" + "\n" + getXmlRequestFromFile("./requestBal.xml") + "\n");
        props.put("ADJUST", "\n" + "\n" + getXmlRequestFromFile("./requestAdj.xml") + "\n");
        props.put("ADD_BONUS", "\n" + "\n" + getXmlRequestFromFile("./airtelPlus.xml") + "\n");
    }//end of RpcApi()

    /**
     * Returns "-1" when the text contains "fault" anywhere, has no "responseCode", or has neither
     * <i4> nor <int> after it. Otherwise it returns the raw body of that tag. Example:
     * "...responseCode</name><value><i4>102</i4>..." yields "102". The search is plain text, so
     * "fault" inside any value also forces "-1".
     */
    public String checkResCode(String xmlResponse)
    {
        if (xmlResponse.indexOf("fault") == -1) {
            String xmlResponseCode = "";
            int startOfTitle = xmlResponse.indexOf("responseCode");
            if (startOfTitle >= 0) {
                int startOfIntTag = xmlResponse.indexOf("<i4>", startOfTitle);
                if (startOfIntTag == -1) {
                    startOfIntTag = xmlResponse.indexOf("<int>", startOfTitle);
                }
                if (startOfIntTag == -1) {
                    logger.debug("[airtelplus - RpcApi.java] - " + xmlResponse);
                    return "-1";
                }
                // startOfCode is the character just after the tag's '>' and endOfCode is the next
                // '<', so the body is returned untrimmed.
                int startOfCode = xmlResponse.indexOf(">", startOfIntTag) + 1;
                int endOfCode = xmlResponse.indexOf("<", startOfCode);
                xmlResponseCode = xmlResponse.substring(startOfCode, endOfCode);
                logger.debug("[airtelplus - RpcApi.java] - xmlResponseCode = " + xmlResponseCode);
                if (xmlResponseCode.equals(RESP_SUCCESS)) {
                    return RESP_SUCCESS;
                }
                return xmlResponseCode;
            }
            return "-1";
        }
        return "-1";
    }//end of checkResCode(String xml)

    /**
     * Returns the body of the first <string> after the first "accountValue1". For example,
     * "accountValue1</name><value><string>1500</string>" gives "1500". When the marker or the tag
     * is missing it returns a readable message instead of a number, so callers must not parse the
     * result blindly. It is static and needs no instance state.
     */
    public static String checkBalance(String xmlResponse)
    {
        if (xmlResponse.indexOf("accountValue1") != -1) {
            int startOfTitle = xmlResponse.indexOf("accountValue1");
            if (startOfTitle >= 0) {
                int startOfIntTag = xmlResponse.indexOf("<string>", startOfTitle);

                if (startOfIntTag == -1) {
                    return "Account Balance value not returned.";
                }
                int startOfCode = xmlResponse.indexOf(">", startOfIntTag) + 1;
                int endOfCode = xmlResponse.indexOf("<", startOfCode);
                String xmlResponseCode = xmlResponse.substring(startOfCode, endOfCode);
                return xmlResponseCode;
            } else {
                return "Account Balance value not returned.";
            }
        } else {
            return "Account Balance value not returned.";
        }
    }//end of checkBalance(String xml)

    /**
     * Posts xmlReq to server and returns the reply body with its line breaks removed. Every
     * exception is logged and swallowed, so a failure gives an empty or partial string rather than
     * an error.
     */
    public String sendRpcRequest(String xmlReq)
    {
        logger.debug("[airtelplus - RpcApi.java] - SENDING:" + xmlReq + ", was it send?");
        String response = "";
        String temp = null;
        try {
            URL u = new URL(server);

            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Length", Integer.toString(xmlReq.getBytes().length));

            connection.setRequestProperty("Content-Type", "text/xml");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("User-Agent", userAgent);
            // Joins username and password with ':' and base64-encodes them. For example, "u" and
            // "p" become "dTpw".
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((username.concat(":")).concat(password).getBytes()));
            connection.setRequestProperty("Host", "faz_test");

            // The body is written, flushed and the stream closed before getInputStream is called,
            // which is when the reply is read.
            OutputStream out = connection.getOutputStream();

            OutputStreamWriter wout = new OutputStreamWriter(out, "UTF-8");
            wout.write(xmlReq);
            wout.flush();
            out.close();
            //read response

            try {
                InputStream in = connection.getInputStream();

                int responseLength = connection.getContentLength();
                BufferedReader brin = new BufferedReader(new InputStreamReader(in));
                int i = 0;
                // Polls every 100 ms for up to 600000 rounds for the reader to have data. If it
                // never becomes ready, the loop below is skipped and the reply stays empty without
                // an exception.
                while (brin.ready() == false && i++ < 600000) {
                    Thread.sleep(100);
                }
                if (brin.ready()) {
                    // readLine drops line breaks. Reading stops once the collected bytes reach
                    // Content-Length; when the length is unknown (-1), it runs to the end.
                    while ((temp = brin.readLine()) != null && (responseLength < 0 || response.getBytes().length < responseLength)) {
                        response += temp;
                    }
                }

                in.close();
            } catch (Exception e) {
                logger.error("[airtelplus - RpcApi.java] - " + e, e);
            }

            out.close();
            connection.disconnect();

        } catch (Exception e) {
            logger.error("[airtelplus - RpcApi.java] - " + e, e);
        }

        return response;
    }//end of sendRpcRequest(String xml)

    /**
     * Reads only the first line of homepath plus filename, so a template must fit on one line. An
     * unreadable file is logged and gives an empty string.
     */
    public static String getXmlRequestFromFile(String filename)
    {
        String record = "";
        String temp = null;
        filename = RpcApi.homepath + filename;
        try {
            FileReader fr = new FileReader(filename);
            BufferedReader br = new BufferedReader(fr);
            if ((temp = br.readLine()) != null) {
                record += temp;
            }

            br.close();
            fr.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            logger.debug("[airtelplus - RpcApi.java] - NEVER NEVER NEVER " + ex.getMessage());
        }
        return record;
    }//end of getXmlRequestFromFile(String filename)

    /**
     * Uses the same search as checkResCode, but for the <i4> body after "serviceClassCurrent". A
     * missing tag returns "No Service class" and a missing marker returns "No Service class --",
     * so only the suffix tells the two cases apart.
     */
    public String checkServiceClass(String xmlResponse)
    {
        if (xmlResponse.indexOf("serviceClassCurrent") != -1) {
            int startOfTitle = xmlResponse.indexOf("serviceClassCurrent");
            if (startOfTitle >= 0) {
                int startOfIntTag = xmlResponse.indexOf("<i4>", startOfTitle);

                if (startOfIntTag == -1) {
                    logger.warn("[airtelplus - RpcApi.java] - No Service Class");
                    return "No Service class";
                }
                int startOfCode = xmlResponse.indexOf(">", startOfIntTag) + 1;
                int endOfCode = xmlResponse.indexOf("<", startOfCode);

                String xmlResponseCode = xmlResponse.substring(startOfCode, endOfCode);

                return xmlResponseCode;

            } else {
                logger.warn("[airtelplus - RpcApi.java] - No Service Class - ");
                return "No Service class";
            }

        } else {
            logger.warn("[airtelplus - RpcApi.java] - No Service Class - ");
            return "No Service class --";
        }
    }//end of checkServiceClass(String xmlResponse)

    /**
     * A non-success code returns that code's getRespCode and stores its text in sError. Past that
     * check, an empty reply returns "RESP," plus the server-failure code, ':', the message and
     * ';', while any other reply returns "RESP:" plus the success code and ';'. Callers therefore
     * see three result shapes.
     */
    public String Exec(String action, String msisdn, int amount, int dedicatedAccountId, Date expiryDate, String transId) throws Exception
    {
        transid = transId;
        // These are system properties, so the 2000 ms connect and read timeouts apply
        // process-wide, not only to this request.
        System.setProperty("sun.net.client.defaultConnectTimeout", "2000");
        System.setProperty("sun.net.client.defaultReadTimeout", "2000");
        // Both fields start as empty strings, so this check only trips when a setter was given
        // null.
        if (server == null || userAgent == null) {
            sError = "Error in config file \"./RpcServer.cfg\". Either server or userAgent parameter is incorrectly set";
            return ERR_SERVER_FAILED;
        }
        String xmlRequest = prepareXmlRequest(msisdn, amount, dedicatedAccountId, expiryDate, transId);
        String sResponse = null;
        logger.debug("[airtelplus - RpcApi.java] - This is what I got from the file: " + xmlRequest);
        String xmlResponse = sendRpcRequest(xmlRequest);
        logger.debug("[airtelplus - RpcApi.java] - Response (server:" + server + ") (msisdn:" + msisdn + "):\n" + "[airtelplus - RpcApi.java] - " + xmlResponse);
        sResponse = checkResCode(xmlResponse);
        if (sResponse == null) {
            sResponse = "";
        }
        AirServerCode codeResponse = AirServerCode.getByErrorId(sResponse);

        if (codeResponse != AirServerCode.RESP_SUCCESS) {
            sError = codeResponse.getCodeText();
            lastSuccess = codeResponse.getRespCode();
            if (codeResponse == AirServerCode.ERR_INVALID_MSISDN) {
                invalidMsisdn = true;
            } else if (codeResponse == AirServerCode.ERR_SERVER_FAILED) {
                // For a server-failure code the raw code string is appended to the message text.
                sError += sResponse;
            }
            return lastSuccess;
        }

        if (xmlResponse.length() == 0) {
            sError = "Server response NOT received.";
            lastSuccess = "RESP," + AirServerCode.ERR_SERVER_FAILED.getRespCode() + ":" + sError + ";";
            return "RESP," + AirServerCode.ERR_SERVER_FAILED.getRespCode() + ":" + sError + ";";
        } else {
            lastSuccess = RpcApi.RESP_SUCCESS;
            logger.debug("[airtelplus - RpcApi.java] - MAJIBU RESP:" + AirServerCode.RESP_SUCCESS.getRespCode() + ";");
            return "RESP:" + AirServerCode.RESP_SUCCESS.getRespCode() + ";";
        }

    }

    /**
     * Reports the invalidMsisdn flag: true once any Exec call on this instance got the
     * invalid-MSISDN code.
     */
    public boolean isProbablyPostPaid()
    {
        return invalidMsisdn;
    }

    public String getResponseCode()
    {
        return responseCode;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Always uses the ADD_BONUS template. It drops the first three characters of msisdn, so
     * "254712345678" gives "712345678", and a number shorter than three characters throws. Every
     * occurrence of each placeholder is replaced. TRANSID stays literal in the request when
     * transid is null.
     */
    private String prepareXmlRequest(String msisdn, int amount, int dedicatedAccountId, Date expiryDate, String transid)
    {
        String prefixlessMsisdn = msisdn.substring(3);
        String request = props.getProperty("ADD_BONUS");
        logger.debug("[airtelplus - RpcApi.java] - Before replace msisdn " + prefixlessMsisdn);
        request = replace(request, "MSISDN", prefixlessMsisdn);
        logger.debug("[airtelplus - RpcApi.java] - Before replace amount " + amount);
        request = replace(request, "AMOUNT", String.valueOf(amount));
        logger.debug("[airtelplus - RpcApi.java] - Before replace dedicatedAccountId " + dedicatedAccountId);
        request = replace(request, "DEDICATED_ACCOUNT_ID", String.valueOf(dedicatedAccountId));
        if (transid != null) {
            logger.debug("[airtelplus - RpcApi.java] - Before transaction id");
            request = replace(request, "TRANSID", transid);
        }
        // Formats in the default time zone, then swaps '_' for 'T' to give yyyyMMddTHH:mm:ss+0000.
        // The "+0000" is literal pattern text, not a computed offset.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HH:mm:ss+0000");
        try {
            logger.debug("[airtelplus - RpcApi.java] - Before replace Timestamp ");
            request = replace(request, "TIMESTAMP", replace(df.format(new Date()), "_", "T"));
        } catch (Exception ex) {
            logger.error("[airtelplus - RpcApi.java] - " + ex.getStackTrace());
        }
        try {
            logger.debug("[airtelplus - RpcApi.java] - Before replace expiryDate");
            // If formatting throws, the error is logged and EXPIRY_DATE stays in the request
            // unreplaced.
            request = replace(request, "EXPIRY_DATE", replace(df.format(expiryDate), "_", "T"));
        } catch (Exception ex) {
            logger.error("[airtelplus - RpcApi.java] - " + ex.getStackTrace());
        }

        return request;
    }

    /**
     * String.replaceAll treats the old pattern as a regular expression, and '$' or '\' in the new
     * text as group references or escapes. The placeholders used here contain no regex
     * metacharacters.
     */
    private String replace(String aInput, String aOldPattern, String aNewPattern)
    {
        return aInput.replaceAll(aOldPattern, aNewPattern);
    }
}//end of class
