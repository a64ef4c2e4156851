package com.dortevia.plugins.insights.data.exception;

/**
 * The storage behind a signed URL refused the upload, for example because the URL expired.
 */
public class SignedUploadException extends Exception {

	public SignedUploadException(final String message) {
		super(message);
	}
}
