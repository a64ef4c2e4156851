package com.dortevia.plugins.insights.schedule;

import com.dortevia.fbo.impl.dataexport.QueryRow;
import com.dortevia.plugins.insights.logic.MetadataManager;
import com.dortevia.plugins.insights.logic.ScheduleLogic;
import com.dortevia.plugins.insights.logic.SettingsLogic;
import com.dortevia.plugins.insights.ui.PluginImpl;
import com.dortevia.util.logging.FBLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One sync, which the host's scheduler runs, over the host's database connection.
 */
public class ScheduledTask implements Runnable {

	private final PluginImpl plugin;
	private final Connection connection;

	public ScheduledTask(final PluginImpl plugin, final Connection connection) {
		this.plugin = plugin;
		this.connection = connection;
	}

	public PluginImpl getPlugin() {
		return plugin;
	}

	/**
	 * Runs the SQL as it is and returns one row a result row, keyed by column label.
	 */
	public List<QueryRow> runQuery(final String query) throws SQLException {
		try (Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(query)) {
			final ResultSetMetaData metaData = resultSet.getMetaData();
			final List<QueryRow> rows = new ArrayList<>();
			while (resultSet.next()) {
				final Map<String, Object> dataMap = new HashMap<>();
				for (int column = 1; column <= metaData.getColumnCount(); column++) {
					dataMap.put(metaData.getColumnLabel(column), resultSet.getObject(column));
				}
				rows.add(new QueryRow(dataMap));
			}
			return rows;
		}
	}

	/**
	 * Skips the sync while the last one is still loading or no refresh is due; otherwise exports
	 * every query, commits, and saves the run as the active workflow. A failure is logged.
	 */
	@Override
	public void run() {
		try {
			final String orgId = plugin.getProperty("org_id");
			final ScheduleLogic scheduleLogic = new ScheduleLogic(orgId, this, new MetadataManager(plugin).getMetadata());
			scheduleLogic.initClients(
					new SettingsLogic(plugin).buildProvisioningRequest(orgId, plugin.getProperty("admin_email")),
					Boolean.valueOf(plugin.getProperty("provisioned")));
			if (!scheduleLogic.isActiveWorkflowComplete(plugin.getProperty("active_workflow_id"))) {
				FBLogger.info("The last sync is still loading.");
				return;
			}
			final String firstSync = plugin.getProperty("first_sync");
			// The saved workflow is complete, so no workflow is active.
			if (!scheduleLogic.canRunNewWorkflow(null, firstSync == null ? null : Boolean.valueOf(firstSync))) {
				FBLogger.info("No refresh is due.");
				return;
			}
			scheduleLogic.runQueriesAndExportResults(scheduleLogic.getQueriesAndBuildSignedUrlMap());
			plugin.setProperty("active_workflow_id", scheduleLogic.commitAndPushResults());
		} catch (Exception e) {
			FBLogger.error("The AI Insights sync failed.", e);
		}
	}
}
