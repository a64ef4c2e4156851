/*
 * Supports the settings screen: it builds provisioning requests from local company settings and
 * calls the remote service to provision an org or read its plan. The API client is built lazily
 * from plugin metadata and fetched credentials, then reused by later calls on the same instance.
 */
package com.dortevia.plugins.insights.logic;

import com.evnt.client.common.Keys;
import com.evnt.common.util.UtilCurrency;
import com.evnt.util.Util;
import com.dortevia.plugins.insights.data.api.AccessBridgeClient;
import com.dortevia.plugins.insights.data.api.ClientFactory;
import com.dortevia.plugins.insights.data.api.ConversightClient;
import com.dortevia.plugins.insights.data.api.model.request.LocaleInfo;
import com.dortevia.plugins.insights.data.api.model.request.ProvisioningRequest;
import com.dortevia.plugins.insights.data.api.model.response.GetCredentialsResponse;
import com.dortevia.plugins.insights.data.api.model.response.GetPlanResponse;
import com.dortevia.plugins.insights.data.api.model.response.ProvisioningResponse;
import com.dortevia.plugins.insights.data.exception.ApiException;
import com.dortevia.plugins.insights.data.exception.FlowException;
import com.dortevia.plugins.insights.data.properties.PropertyManager;
import com.dortevia.plugins.insights.data.utility.DataConversions;
import com.dortevia.plugins.insights.data.utility.TimezoneConverter;
import com.dortevia.plugins.insights.ui.PluginImpl;
import com.dortevia.sdk.constants.CountryConst;

import java.util.Properties;

public class SettingsLogic {

	private final PluginImpl plugin;
	/**
	 * Cached after the first successful initializeConversightClient call; null until then.
	 */
	private ConversightClient conversightClient;

	public SettingsLogic(final PluginImpl plugin) {
		this.plugin = plugin;
	}

	public ProvisioningResponse provision(final String orgId, final ProvisioningRequest provisioningRequest) 
			throws FlowException, ApiException {
		final ConversightClient client = initializeConversightClient();
		return client.provision(orgId, provisioningRequest);
	}

	public GetCredentialsResponse getCredentials(final Properties metadata) throws ApiException {
		final AccessBridgeClient accessBridgeClient =
			ClientFactory.getAccessBridgeClient(metadata.getProperty("access_bridge_url"));
		return accessBridgeClient.getCredentials();
	}

	/**
	 * If metadata loading or the credential fetch throws, the field stays null and the next call
	 * tries again from the start.
	 */
	public ConversightClient initializeConversightClient() throws FlowException, ApiException {
		if (conversightClient != null) {
			return conversightClient;
		}
		final MetadataManager metadataManager = new MetadataManager(plugin);
		final Properties metadata = metadataManager.getMetadata();
		final GetCredentialsResponse credentials = getCredentials(metadata);
		conversightClient = ClientFactory.getConversightClient(credentials, metadata);
		return conversightClient;
	}

	/**
	 * The license name fills both the org name and the DNS name, and is null when no registered
	 * name exists. The date format is fixed rather than read from settings.
	 */
	public ProvisioningRequest buildProvisioningRequest(final String orgId, final String adminEmail) {
		final PropertyManager propertyManager = new PropertyManager(plugin);
		final LocaleInfo localeInfo = new LocaleInfo();
		localeInfo.setCurrency(UtilCurrency.getHomeCurrency().getCode());
		localeInfo.setDateFormat("MM-DD-YYYY");
		localeInfo.setCountry(getHomeCountry(propertyManager));
		localeInfo.setTimezone(getTimezone());

		final String orgName = getLicenseKeyName();
		final ProvisioningRequest request = new ProvisioningRequest();
		request.setOrgId(orgId);
		request.setAdminEmail(adminEmail);
		request.setOrgName(orgName);
		request.setDnsName(orgName);
		request.setLocaleInfo(localeInfo);
		return request;
	}

	public String getTimezone() {
		return TimezoneConverter.getStandardTimezoneAbbreviation();
	}

	/**
	 * A missing or non-numeric home country ID falls back to US; otherwise the ID is looked up
	 * among CountryConst entries.
	 */
	public String getHomeCountry(final PropertyManager propertyManager) {
		final Integer homeCountryId = DataConversions.toInteger(propertyManager.getHomeCountry());
		if (homeCountryId == null) {
			return CountryConst.US.getName();
		}
		return CountryConst.getConstant(homeCountryId).getName();
	}

	/**
	 * Names longer than 60 characters are cut to their first 60, so a 75-character name loses its
	 * last 15. Null is returned when no key or no name is registered.
	 */
	public String getLicenseKeyName() {
		final Keys keys = Keys.getInstance();
		if (keys != null && !Util.isEmpty(keys.getRegisteredName())) {
			final String licenseKeyName = keys.getRegisteredName();
			if (licenseKeyName.length() > 60) {
				return licenseKeyName.substring(0, 60);
			}
			return licenseKeyName;
		}
		return null;
	}

	/**
	 * Builds or reuses the client first. Returns null when the plan, its data or its usage limits
	 * are missing, instead of throwing.
	 */
	public Integer getRefreshesPerDay(final String orgId) throws FlowException, ApiException {
		final GetPlanResponse planResponse = initializeConversightClient().getPlan(orgId);
		if (isValidPlanResponse(planResponse)) {
			return planResponse.getData().getUsageLimits().getDataRefreshPerDay();
		}
		return null;
	}

	private boolean isValidPlanResponse(final GetPlanResponse planResponse) {
		return planResponse != null
				&& planResponse.getData() != null
				&& planResponse.getData().getUsageLimits() != null;
	}

}
