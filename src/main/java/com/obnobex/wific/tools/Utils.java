/*
 * Builds random strings of ASCII letters and digits, each character drawn uniformly and
 * independently from one SecureRandom shared by every call.
 */
package com.obnobex.wific.tools;

import java.security.SecureRandom;

public class Utils {

	private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Random letters and digits, length characters long.
	 */
	public static String randomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// A negative length throws at the StringBuilder.
			sb.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
		}
		return sb.toString();
	}
}
