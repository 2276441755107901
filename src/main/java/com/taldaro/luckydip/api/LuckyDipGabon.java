/*
 * Implements each LuckyDipI operation as a no-op. getTailSMS and getTicket return null, logTicket
 * returns false, and the send and submitPrize methods do nothing, so toString is the only method
 * that yields a value.
 */
package com.taldaro.luckydip.api;

import com.taldaro.luckydip.entities.Ticket;

import java.sql.Connection;

public class LuckyDipGabon implements LuckyDipI  {

	@Override
	public String toString() {
		
		// This name is what LuckyDipFactory.main prints to show which class was loaded.
		return "LuckyDipGabon";
	}

	@Override
	public String getTailSMS(String msisdn, int serviceid, Connection conn) {
		return null;
	}

	@Override
	public void sendTicketSMSUsingSMPPToSend(String msisdn, String sendFrom,
			int serviceid, Connection conn) {
		
	}

	@Override
	public void sendUsingSMPPToSend(String msisdn, String sendFrom,
			String sms, Connection conn) {
		
	}

	@Override
	public Ticket getTicket(int bias_type, Connection conn) {
		return null;
	}

	@Override
	public boolean logTicket(Ticket ticket, String msisdn, Connection conn) {
		return false;
	}

	@Override
	public void submitPrize(Ticket ticket, String msisdn, Connection conn) {
		
	}

}
