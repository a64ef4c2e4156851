/*
 * Body of the provision call. ConversightClient serializes it with Gson, which by default skips
 * null fields, so any setter left uncalled drops that key from the JSON.
 */
package com.dortevia.plugins.insights.data.api.model.request;

public class ProvisioningRequest {
	private String orgId;
	private String adminEmail;
	private String orgName;
	private String dnsName;
	private LocaleInfo localeInfo;

	public void setOrgId(final String orgId) {
		this.orgId = orgId;
	}

	public void setAdminEmail(final String adminEmail) {
		this.adminEmail = adminEmail;
	}

	public void setOrgName(final String orgName) {
		this.orgName = orgName;
	}

	public void setDnsName(final String dnsName) {
		this.dnsName = dnsName;
	}

	public void setLocaleInfo(final LocaleInfo localeInfo) {
		this.localeInfo = localeInfo;
	}
}
