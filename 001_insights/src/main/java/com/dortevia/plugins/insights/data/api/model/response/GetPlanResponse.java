/*
 * Decoded plan of an org: the refresh times under data and, under usageLimits, the allowed
 * refreshes per day. Integer leaves a missing limit as null instead of zero.
 */
package com.dortevia.plugins.insights.data.api.model.response;

import java.util.Date;
import java.util.List;

public class GetPlanResponse {
	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private List<Date> refreshTimes;
		private UsageLimits usageLimits;

		public List<Date> getRefreshTimes() {
			return refreshTimes;
		}

		public UsageLimits getUsageLimits() {
			return usageLimits;
		}
	}

	public static class UsageLimits {
		private Integer dataRefreshPerDay;

		public Integer getDataRefreshPerDay() {
			return dataRefreshPerDay;
		}
	}
}
