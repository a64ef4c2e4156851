package com.dortevia.plugins.insights.data.api;

import com.dortevia.plugins.insights.data.exception.SignedUploadException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads to the cloud storage behind a signed URL.
 */
public class GoogleCloudClient {

	/**
	 * PUTs the file to the signed URL. A refusal, such as an expired or wrong signature, throws
	 * SignedUploadException; a failed connection throws UncheckedIOException.
	 */
	public void uploadToSignedUrl(final HttpUrl signedUrl, final File file) throws SignedUploadException {
		final Request request = new Request.Builder().url(signedUrl)
				.put(RequestBody.create(file, MediaType.get("application/zip"))).build();
		try (Response response = ClientFactory.HTTP_CLIENT.newCall(request).execute()) {
			if (!response.isSuccessful()) {
				throw new SignedUploadException("The storage refused the upload with HTTP " + response.code()
						+ ": " + response.body().string());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
