package com.dortevia.plugins.insights.ui;

import com.dortevia.plugins.insights.data.api.model.request.ProvisioningRequest;
import com.dortevia.plugins.insights.data.utility.FileConversions;
import com.dortevia.plugins.insights.logic.SettingsLogic;
import com.dortevia.util.logging.FBLogger;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

/**
 * The plug-in object that the host loads. Its saved settings (org_id, admin_email, provisioned,
 * home_country, refresh_override, first_sync, active_workflow_id) are kept in settings.properties
 * in the plug-in's folder, <install>/plugins/AI Insights/.
 */
public class PluginImpl {

	private static final String SETTINGS_FILE = "settings.properties";

	private final Properties settings = new Properties();

	public PluginImpl() {
		try {
			settings.putAll(loadProperties(SETTINGS_FILE));
		} catch (IOException e) {
			FBLogger.error("Failed to load the plug-in's settings.", e);
		}
	}

	public String getPluginPath() {
		return FileConversions.getDranovanPath() + "/plugins/AI Insights/";
	}

	public Properties loadProperties(final String fileName) throws IOException {
		final Properties properties = new Properties();
		properties.load(new StringReader(FileConversions.readFile(getPluginPath() + fileName)));
		return properties;
	}

	public String getProperty(final String key) {
		return settings.getProperty(key);
	}

	/**
	 * Saves the changed settings to settings.properties at once.
	 */
	public void setProperty(final String key, final String value) throws IOException {
		settings.setProperty(key, value);
		final StringWriter writer = new StringWriter();
		settings.store(writer, null);
		FileConversions.writeToFile(getPluginPath() + SETTINGS_FILE, writer.toString(), false);
	}

	/**
	 * Called by the host once when it loads the plug-in. Provisioning an org that is already
	 * provisioned gives it a fresh token, which the plan request needs. A failure is logged.
	 */
	public void start() {
		try {
			final SettingsLogic settingsLogic = new SettingsLogic(this);
			final String orgId = getProperty("org_id");
			final ProvisioningRequest request = settingsLogic.buildProvisioningRequest(orgId, getProperty("admin_email"));
			settingsLogic.provision(orgId, request);
			if (!Boolean.parseBoolean(getProperty("provisioned"))) {
				setProperty("provisioned", "true");
			}
			FBLogger.info("AI Insights refreshes per day: " + settingsLogic.getRefreshesPerDay(orgId));
		} catch (Exception e) {
			FBLogger.error("Failed to start the AI Insights plug-in.", e);
		}
	}
}
