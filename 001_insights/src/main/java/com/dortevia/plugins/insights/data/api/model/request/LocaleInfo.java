/*
 * Holds the locale part of a provisioning request; it has only setters, so Gson reads its fields
 * when it serializes the enclosing request.
 */
package com.dortevia.plugins.insights.data.api.model.request;

public class LocaleInfo {
	private String currency;
	private String dateFormat;
	private String country;
	private String timezone;

	public void setCurrency(final String currency) {
		this.currency = currency;
	}

	public void setDateFormat(final String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public void setCountry(final String country) {
		this.country = country;
	}

	public void setTimezone(final String timezone) {
		this.timezone = timezone;
	}
}
