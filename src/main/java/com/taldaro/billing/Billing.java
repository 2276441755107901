/*
 * Base contract for billing back ends: init before use, a balance check and a charge against a
 * database connection, and a factor for amounts.
 */
package com.taldaro.billing;

import com.taldaro.subscription.dto.BalanceDTO;
import com.taldaro.subscription.dto.ChargedDTO;
import com.taldaro.subscription.dto.SMSDTO;

import java.sql.Connection;

public abstract  class Billing {
	public static final int SUCCESS = 0;
	/**
	 * Sentinel results lie far outside normal server response codes, so callers can tell them
	 * apart from codes such as 0 or 124.
	 */
	public static final int NO_BALANCE_RETURNED  = -10000000;
	public static final int POSTPAID  = 10000001;
	public static final int AIR_SERVER_ERROR = -10000002;
	public static final int AIR_REQUEST_ERROR = -10000003;
	public static final int INSUFFICIENT_BLANCE = -10000004;

	public abstract void init();
	
	public abstract int hasBalance(Connection conn, BalanceDTO balDTO, boolean saveBalanceToAir);
	
	public abstract ChargedDTO charge(Connection conn, SMSDTO smsDTO, boolean saveBalanceToAir);
	
	public abstract int getFactor();
}
