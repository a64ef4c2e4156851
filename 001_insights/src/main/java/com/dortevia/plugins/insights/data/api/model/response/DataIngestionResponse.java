/*
 * Decoded answer of a runs/{runId} lookup; it holds only data.status.
 */
package com.dortevia.plugins.insights.data.api.model.response;

public class DataIngestionResponse {
	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private String status;

		public String getStatus() {
			return status;
		}
	}
}
