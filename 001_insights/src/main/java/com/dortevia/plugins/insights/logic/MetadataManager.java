package com.dortevia.plugins.insights.logic;

import com.dortevia.plugins.insights.data.exception.FlowException;
import com.dortevia.plugins.insights.ui.PluginImpl;

import java.io.IOException;
import java.util.Properties;

/**
 * The plug-in's metadata: the service addresses (access_bridge_url, conversight_url) and the page
 * size of a query (query_pagination_size), from metadata.properties in the plug-in's folder.
 */
public class MetadataManager {

	private final PluginImpl plugin;

	public MetadataManager(final PluginImpl plugin) {
		this.plugin = plugin;
	}

	public Properties getMetadata() throws FlowException {
		try {
			return plugin.loadProperties("metadata.properties");
		} catch (IOException e) {
			throw new FlowException("Failed to read the plug-in's metadata.", e);
		}
	}
}
