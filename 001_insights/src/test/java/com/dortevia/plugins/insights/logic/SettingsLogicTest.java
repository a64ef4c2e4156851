/*
 * Tests SettingsLogic against TestHost. It checks how the provisioning request is built from the
 * plug-in's settings and the host's system properties, that provisioning reaches the services, and
 * that the plan yields the refreshes per day. Each test creates its own host, so tearDown closes
 * whichever host is current and clears the system properties that the first test sets.
 */
package com.dortevia.plugins.insights.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dortevia.plugins.insights.TestHost;
import com.dortevia.plugins.insights.data.api.model.request.ProvisioningRequest;
import com.dortevia.plugins.insights.ui.PluginImpl;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SettingsLogicTest {

	private TestHost host;

	@AfterEach
	void tearDown() throws Exception {
		// System properties are JVM-wide, so they are cleared to keep them from leaking into other
		// tests.
		System.clearProperty("dranovan.homeCurrency");
		System.clearProperty("dranovan.registeredName");
		host.close();
	}

	private static JsonObject toJson(final ProvisioningRequest request) {
		// ProvisioningRequest has only setters, so its fields are checked through Gson's JSON
		// tree, where null fields are left out.
		return new Gson().toJsonTree(request).getAsJsonObject();
	}

	@Test
	void buildsTheRequestFromTheHostsSettings() throws Exception {
		// The saved home_country id is turned into a country name in the locale.
		host = new TestHost("home_country=2\n");
		System.setProperty("dranovan.homeCurrency", "CAD");
		// A 70-character registered name is cut to 60 characters for both orgName and dnsName.
		System.setProperty("dranovan.registeredName", "R".repeat(70));

		final JsonObject request = toJson(new SettingsLogic(new PluginImpl()).buildProvisioningRequest("org-1", "a@b.c"));

		assertEquals("org-1", request.get("orgId").getAsString());
		assertEquals("R".repeat(60), request.get("orgName").getAsString());
		assertEquals("R".repeat(60), request.get("dnsName").getAsString());
		final JsonObject locale = request.getAsJsonObject("localeInfo");
		assertEquals("CAD", locale.get("currency").getAsString());
		assertEquals("Canada", locale.get("country").getAsString());

		// A new host with no home_country saved shows the fallback country.
		host.close();
		host = new TestHost("");
		final JsonObject fallback = toJson(new SettingsLogic(new PluginImpl()).buildProvisioningRequest("org-1", "a@b.c"));
		assertEquals("United States", fallback.getAsJsonObject("localeInfo").get("country").getAsString());
	}

	@Test
	void provisionsAndReadsThePlan() throws Exception {
		host = new TestHost("");
		final SettingsLogic settingsLogic = new SettingsLogic(new PluginImpl());

		assertNotNull(settingsLogic.provision("org-1", settingsLogic.buildProvisioningRequest("org-1", "a@b.c"))
				.getData().getToken());

		// The services record the admin email from the request under the org id.
		assertEquals("a@b.c", host.services.provisioned.get("org-1").get("adminEmail").getAsString());
		// The test services' plan allows 2 refreshes per day, and getRefreshesPerDay passes that
		// number through.
		assertEquals(2, settingsLogic.getRefreshesPerDay("org-1"));
	}
}
