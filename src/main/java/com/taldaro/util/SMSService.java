/*
 * Plain holder for one SMS service's configuration row: service id, command keyword and the
 * subscription texts.
 */
package com.taldaro.util;

public class SMSService {
	private String tail_subscription_text;
	private String subscription_text;
	private int serviceid;
	private String keyword;
	private String cmd;
	public String getTail_subscription_text() {
		return tail_subscription_text;
	}
	public String getSubscription_text() {
		return subscription_text;
	}
	public int getServiceid() {
		return serviceid;
	}
	public String getKeyword() {
		return keyword;
	}
	public String getCmd() {
		return cmd;
	}
	public void setTail_subscription_text(String tail_subscription_text) {
		this.tail_subscription_text = tail_subscription_text;
	}
	public void setSubscription_text(String subscription_text) {
		this.subscription_text = subscription_text;
	}
	public void setServiceid(int serviceid) {
		this.serviceid = serviceid;
	}
	/**
	 * keyword and cmd hold one value: each setter writes both fields, so the later call wins
	 * whichever setter it uses.
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
		this.cmd = keyword;
	}
	public void setCmd(String cmd) {
		this.cmd = cmd;
		this.keyword = cmd;
	}
	@Override
	public String toString() {
		return "SMSService [tail_subscription_text=" + tail_subscription_text
				+ ", subscription_text=" + subscription_text + ", serviceid="
				+ serviceid + ", keyword=" + keyword + ", cmd=" + cmd + "]";
	}
	
	
}
