package com.dortevia.plugins.insights.data.properties;

import com.dortevia.plugins.insights.schedule.ScheduledTask;
import com.dortevia.plugins.insights.ui.PluginImpl;

/**
 * Reads the plug-in's saved settings through the plug-in object.
 */
public class PropertyManager {

	private final PluginImpl plugin;

	public PropertyManager(final PluginImpl plugin) {
		this.plugin = plugin;
	}

	public PropertyManager(final ScheduledTask scheduledTask) {
		this(scheduledTask.getPlugin());
	}

	public boolean refreshOverrideEnabled() {
		return Boolean.parseBoolean(plugin.getProperty("refresh_override"));
	}

	/**
	 * The host's id of the home country, as text; null when none is saved.
	 */
	public String getHomeCountry() {
		return plugin.getProperty("home_country");
	}
}
