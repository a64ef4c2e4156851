package com.dortevia.plugins.insights.data.api.model.response;

import java.util.List;
import java.util.Properties;

public class GetQueriesResponse {
	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private List<QueryData> queryDataList;

		public List<QueryData> getQueryDataList() {
			return queryDataList;
		}
	}

	/**
	 * A query to run on the host's database; its schema maps each column to a Parquet type.
	 */
	public static class QueryData {
		private String name;
		private String query;
		private Properties schema;
		private String signedUrl;

		public String getName() {
			return name;
		}

		public String getQuery() {
			return query;
		}

		public Properties getSchema() {
			return schema;
		}

		public String getSignedUrl() {
			return signedUrl;
		}

		public void setSignedUrl(final String signedUrl) {
			this.signedUrl = signedUrl;
		}
	}
}
