/*
 * Fetches the Conversight API key with a plain GET to the configured Access Bridge address,
 * leaving the HTTP call, JSON decoding and error handling to ClientFactory.execute.
 */
package com.dortevia.plugins.insights.data.api;

import com.dortevia.plugins.insights.data.api.model.response.GetCredentialsResponse;
import com.dortevia.plugins.insights.data.exception.ApiException;

import okhttp3.Request;

/**
 * Access Bridge hands out the credentials for the Conversight API.
 */
public class AccessBridgeClient {

	private final String url;

	public AccessBridgeClient(final String url) {
		this.url = url;
	}

	public GetCredentialsResponse getCredentials() throws ApiException {
		return ClientFactory.execute(new Request.Builder().url(url).build(), GetCredentialsResponse.class);
	}
}
