package com.dortevia.plugins.insights.data.exception;

/**
 * A step of the sync or of provisioning that failed.
 */
public class FlowException extends Exception {

	public FlowException(final String message) {
		super(message);
	}

	public FlowException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
