/*
 * Holds one ticket's data in six mutable fields: its id, ticket number, owning service, whether it
 * wins, a date kept as text, and whether it can still be used. Until they are set, the fields keep
 * Java defaults of 0, null and false, and toString lists all six on one line.
 */
package com.taldaro.luckydip.entities;

public class Ticket {
private int id;
private String ticket_number;
private int serviceid;
private boolean winning;
/**
 * Kept as a String, so no date format is checked here.
 */
private String date;
private boolean usable;

public int getId() {
	return id;
}
public String getTicket_number() {
	return ticket_number;
}
public int getServiceid() {
	return serviceid;
}
public boolean isWinning() {
	return winning;
}
public String getDate() {
	return date;
}
public boolean isUsable() {
	return usable;
}

public void setId(int id) {
	this.id = id;
}
public void setTicket_number(String ticket_number) {
	this.ticket_number = ticket_number;
}
public void setServiceid(int serviceid) {
	this.serviceid = serviceid;
}
public void setWinning(boolean winning) {
	this.winning = winning;
}
public void setDate(String date) {
	this.date = date;
}
public void setUsable(boolean usable) {
	this.usable = usable;
}

@Override
public String toString() {
	return "Ticket [id=" + id + ", ticket_number=" + ticket_number
			+ ", serviceid=" + serviceid + ", winning=" + winning + ", date="
			+ date + ", usable=" + usable + "]";
}


}
