/*
 * Decoded provision answer; ConversightClient keeps data.token for the requests that follow.
 */
package com.dortevia.plugins.insights.data.api.model.response;

public class ProvisioningResponse {
	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private String token;

		public String getToken() {
			return token;
		}
	}
}
