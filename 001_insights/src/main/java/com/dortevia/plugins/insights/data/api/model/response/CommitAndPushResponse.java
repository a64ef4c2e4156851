/*
 * Decoded answer of the commit call: a status text and, under data, the started run's id.
 */
package com.dortevia.plugins.insights.data.api.model.response;

public class CommitAndPushResponse {
	private String status;
	private Data data;

	public String getStatus() {
		return status;
	}

	public Data getData() {
		return data;
	}

	public static class Data {
		private String runId;

		public String getRunId() {
			return runId;
		}
	}
}
