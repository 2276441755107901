/*
 * Creates LuckyDipI implementations by reflection from a fully qualified class name, so the
 * concrete class is picked at runtime by a string. Both factory methods load the class with
 * Class.forName and call its no-argument constructor. main tries this with LuckyDipGabon after
 * setting up console logging.
 */
package com.taldaro.luckydip.api;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class LuckyDipFactory {
	private final static Logger logger = Logger
			.getLogger(LuckyDipFactory.class);

	/**
	 * The klass argument only fixes the return type at the call site; the cast is unchecked, so a
	 * class of another type fails with ClassCastException where the caller assigns the result.
	 */
	public static <T> T getLuckyDipClass(String fqcn, Class<T> klass)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		Class<T> theClass = (Class<T>) Class.forName(fqcn);
		// A class with no accessible no-argument constructor, or one that is abstract, makes this
		// throw InstantiationException or IllegalAccessException.
		return theClass.newInstance();
	}

	public static LuckyDipI getLuckyDipClass(String fqcn)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		Class<LuckyDipI> theClass = (Class<LuckyDipI>) Class.forName(fqcn);
		return theClass.newInstance();
	}

	public static void main(String[] args) {
		// Attaches a console appender to the root log4j logger so that log output becomes visible.
		BasicConfigurator.configure();
		LuckyDipI c = null;
		try {
			c = LuckyDipFactory.getLuckyDipClass("com.taldaro.luckydip.api.LuckyDipGabon");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		System.out.println(c.toString());
	}

}
