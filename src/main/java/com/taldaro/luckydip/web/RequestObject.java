package com.taldaro.luckydip.web;

import javax.servlet.http.HttpServletRequest;

/**
 * The request parameters of one SMS as the gateway posts them to More.
 */
public class RequestObject {
	private HttpServletRequest request;

	public RequestObject(HttpServletRequest request) {
		this.request = request;
	}

	public String getMsisdn() {
		return request.getParameter("msisdn");
	}

	public String getMsg() {
		return request.getParameter("msg");
	}

	/**
	 * The first word of msg: "SUB 2" gives "SUB".
	 */
	public String getKeyword() {
		return getMsg().trim().split("\\s+")[0];
	}
}
