/*
 * Declares what a lucky dip implementation supplies: a tail SMS for a service, sending ticket and
 * plain SMS messages, drawing a ticket for a bias type, and logging it and submitting its prize
 * for a number. Each method works on the caller's JDBC Connection.
 */
package com.taldaro.luckydip.api;

import com.taldaro.luckydip.entities.Ticket;

import java.sql.Connection;

public interface LuckyDipI {
	public String getTailSMS(String msisdn, int serviceid, Connection conn);
	public void sendTicketSMSUsingSMPPToSend(String msisdn, String sendFrom, int serviceid, Connection conn);
	public void sendUsingSMPPToSend(String msisdn, String sendFrom, String sms, Connection conn);
	public Ticket getTicket(int bias_type, Connection conn);
	public boolean logTicket(Ticket ticket, String msisdn, Connection conn);
	public void submitPrize(Ticket ticket, String msisdn, Connection conn);
}
