package com.taldaro.luckydip.api;

/**
 * The requested message has not been set
 * 
 */
public class MessageNotSetException extends Exception {
/**
 * Keep this value fixed so serialized instances stay readable.
 */
private static final long serialVersionUID = 3030709811660137L;

public MessageNotSetException(String message) {
			super(message);
		}
}
