package com.dortevia.plugins.insights.data.utility;

public class DataConversions {

	private DataConversions() {
	}

	/**
	 * Null counts as false.
	 */
	public static boolean checkBoolean(final Boolean value) {
		return value != null && value;
	}

	/**
	 * Returns null when the text is null or not a whole number.
	 */
	public static Integer toInteger(final String value) {
		try {
			return value == null ? null : Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
