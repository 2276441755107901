package com.taldaro.luckydip.api;

/**
 * Bias values are plain ints, so nothing checks that a caller passes one of these.
 */
public class Settings {
	/**
	 * The name of the database
	 */
	public static String DATABASE = "lucky_dip";
	
	/**
	 * The value of no bias in the settings
	 */
	public static int NO_BIAS = 0;
	
	/**
	 * Bias to get a winner
	 */
	public static int BIASE_TO_WIN = 1;
	
	/**
	 * Bias to lose
	 */
	public static int BIASE_TO_LOSE = 2;
	
}
