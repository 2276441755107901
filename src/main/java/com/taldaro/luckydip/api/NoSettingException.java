package com.taldaro.luckydip.api;

/**
 * No setting was found
 * 
 */
public class NoSettingException  extends Exception {
	/**
	 * Changing this value stops older serialized instances from being read.
	 */
	private static final long serialVersionUID = 178021L;
	/**
	 * Exception thrown when no setting value was found
	 * @param message description of the missing setting
	 */
		public NoSettingException(String message) {
			super(message);
		}
}
