/*
 * Credits a bonus to a subscriber's dedicated account through an RPC client and reports whether
 * the server answered with an exact success reply. Each call reloads the billing config file,
 * points the client at the first configured server and sends one request with no retry.
 */
package com.taldaro.billing;

import taldaro.util.PropertyLoader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AirServer {

	
	Logger logger = Logger.getLogger(AirServer.class);
	
public boolean addBonusToDedicatedAccount(String msisdn , int DedicatedAccountID , int amount,Date expireDate) throws FileNotFoundException, IOException {
		
		
		String resp = "";
		String billingPath = PropertyLoader.getPropertyFile("sms.properties").getProperty("billingPath");
		Properties billingProperties = new Properties();
		try (FileInputStream in = new FileInputStream(billingPath + "/RpcServer.cfg")) {
			billingProperties.load(in);
		}
		// The field is static, so this path applies to every RpcApi in the process.
		RpcApi.homepath = billingPath + "/";
		RpcApi rpcClient = new RpcApi();
		
		rpcClient.setUsername("<USERNAME>");
		rpcClient.setPassword("<PASSWORD>");
		rpcClient.setUserAgent("EXAMPLECO/3.1/1.0");
		
		// Only RPC_SERVER1 is used here, even when RpcServer.cfg lists more servers.
		rpcClient.setServer(billingProperties.getProperty("RPC_SERVER1"));
		
		try {
			
			
			resp = rpcClient.Exec("ADD_BONUS", msisdn,amount,DedicatedAccountID,expireDate,null );
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		System.out.println(">>>>>>>>>>>>>> AIR SERVER RESPONSE: "+resp);
		logger.info(">>>>>>>>>>>>>> AIR SERVER RESPONSE: "+resp);
		
		// Any exception leaves resp empty, so a failure or any other reply returns false; only
		// "RESP:0;" in any letter case counts as success.
		return resp.equalsIgnoreCase("RESP:0;");
		
		
		
		
	}
}
