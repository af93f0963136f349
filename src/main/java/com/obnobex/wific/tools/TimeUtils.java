/*
 * Measures wall-clock time for a named task and writes start, checkpoint and stop lines through
 * Logger, which drops them while logging is off. startSession creates and starts a session; check
 * and stop report the time since the last start and return the same object for chaining.
 */
package com.obnobex.wific.tools;

import com.obnobex.wific.log.Logger;

public class TimeUtils {

	private long started;
	private long stopped;
	private final String tag;

	private TimeUtils(String tag) {
		this.tag = tag;
	}

	public static TimeUtils startSession(String tag) {
		TimeUtils tu = new TimeUtils(tag);
		tu.start();
		return tu;
	}

	public TimeUtils start() {
		started = System.currentTimeMillis();
		Logger.log(tag + " started: " + started);
		return this;
	}

	public TimeUtils check(String info) {
		long check = System.currentTimeMillis();
		Logger.log(info + ": " + check + "  duration: " + getDuration(check));
		return this;
	}

	/**
	 * Milliseconds are divided as a double, so 1500 ms becomes "1.5s".
	 */
	private String getDuration(long time) {
		return ((double)(time - started))/1000 + "s";
	}

	public TimeUtils stop() {
		stopped = System.currentTimeMillis();
		Logger.log(tag + " stopped: " + stopped + "  duration: " + getDuration(stopped));
		return this;
	}
}
