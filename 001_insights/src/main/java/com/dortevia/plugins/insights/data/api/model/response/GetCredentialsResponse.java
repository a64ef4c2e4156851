package com.dortevia.plugins.insights.data.api.model.response;

/**
 * What Access Bridge hands out: the key for the Conversight API.
 */
public class GetCredentialsResponse {
	private String apiKey;

	public String getApiKey() {
		return apiKey;
	}
}
