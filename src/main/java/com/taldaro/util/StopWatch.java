package com.taldaro.util;

/**
 * Times one interval: start, stop, then elapsedMillis; reset clears it for the next run.
 */
public class StopWatch {
	private long startMillis = 0;
	private long stopMillis = 0;

	public void start() {
		startMillis = System.currentTimeMillis();
	}

	public void stop() {
		stopMillis = System.currentTimeMillis();
	}

	public long elapsedMillis() {
		return stopMillis - startMillis;
	}

	public void reset() {
		startMillis = 0;
		stopMillis = 0;
	}
}
