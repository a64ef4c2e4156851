package com.dortevia.plugins.insights.data.exception;

/**
 * A request to Access Bridge or Conversight that failed; the message is the service's own error message.
 */
public class ApiException extends Exception {

	public ApiException(final String message) {
		super(message);
	}
}
