package com.cylanix.util;

import android.os.Build;

public class AgiUtils {

	/**
	 * Start of the count behind getSecondsSinceAgiStart: 2014-01-01 00:00:00 UTC.
	 */
	private static final long AGI_START_SECONDS = 1388534400L;

	private static long lastSeconds = 0;

	/**
	 * Google product ids are qualified with the package name: "bundle1" becomes
	 * "com.example.game.bundle1".
	 */
	public static String setBundleIdentifierOnItem(String item, String packageName) {
		return packageName + "." + item;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static long getCurrentTimeSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Seconds since the Agi start date, fitted to length digits (the lowest digits, zero padded).
	 * Each call gives a greater count than the one before, so no two calls in a run share a value.
	 */
	public static synchronized String getSecondsSinceAgiStart(int length) {
		// Taking the greater of the clock and last plus one keeps the count rising within one
		// second or if the clock goes back.
		long seconds = Math.max(getCurrentTimeSeconds() - AGI_START_SECONDS, lastSeconds + 1);
		lastSeconds = seconds;
		String digits = String.valueOf(seconds);
		while (digits.length() < length) digits = "0" + digits;
		// Higher digits are dropped: 123456789 with length 7 gives "3456789", with length 11
		// "00123456789"; length 0 gives "".
		return digits.substring(digits.length() - length);
	}
}
