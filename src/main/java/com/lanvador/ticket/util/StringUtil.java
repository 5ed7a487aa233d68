package com.lanvador.ticket.util;

public class StringUtil {

	/**
	 * True for null, "" and text made only of whitespace.
	 */
	public static boolean isEmpty(String str) {
		// trim drops every char up to the space, so "  \t" counts as empty.
		return str == null || str.trim().length() == 0;
	}
}
