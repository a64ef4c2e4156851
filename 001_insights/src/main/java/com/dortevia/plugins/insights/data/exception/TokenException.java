/*
 * Carries one fixed message, so it is raised without arguments or a cause.
 */
package com.dortevia.plugins.insights.data.exception;

/**
 * Provisioning gave no token.
 */
public class TokenException extends Exception {

	public TokenException() {
		super("No valid token was received from Conversight.");
	}
}
