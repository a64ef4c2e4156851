package com.dortevia.plugins.insights.data.exception;

/**
 * A signed URL that is no URL.
 */
public class InvalidUrlException extends Exception {

	public InvalidUrlException(final String url) {
		super("Invalid URL: " + url);
	}
}
