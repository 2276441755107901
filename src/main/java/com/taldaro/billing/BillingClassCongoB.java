/*
 * AIR-backed billing variant whose credits always use 100, whose balance check always succeeds and
 * whose charge returns null.
 */
package com.taldaro.billing;

import com.taldaro.subscription.dto.BalanceDTO;
import com.taldaro.subscription.dto.ChargedDTO;
import com.taldaro.subscription.dto.SMSDTO;

import java.sql.Connection;

public class BillingClassCongoB  extends  AirServerCharging {

		
	
	@Override
	public  int adjustPositiveBalance(String msisdn, int amount, String data1, String data2, int transactionId) {
		// The caller's amount is ignored and 100 is multiplied by the factor, so with factor 1
		// every credit is +100.
		return super.adjustPositiveBalance(msisdn, 100, data1, data2, transactionId);
	}
	
	@Override
	public String balanceRequest(String msisdn) {
		return super.balanceRequest(msisdn);
	}

	@Override
	public int hasBalance(Connection conn, BalanceDTO balDTO, boolean saveBalanceToAir) {	
		return SUCCESS;
	}

	@Override
	public ChargedDTO charge(Connection conn, SMSDTO smsDTO, boolean saveBalanceToAir) {	
	return null;
	}
	
}
