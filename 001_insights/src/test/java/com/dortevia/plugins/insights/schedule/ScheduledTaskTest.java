/*
 * Checks the scheduled sync against a test host: one test runs a raw query and inspects the
 * returned rows' maps, the other runs a full sync twice and checks provisioning, the uploaded zips
 * and the saved workflow id.
 */
package com.dortevia.plugins.insights.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevia.fbo.impl.dataexport.QueryRow;
import com.dortevia.plugins.insights.TestHost;
import com.dortevia.plugins.insights.ui.PluginImpl;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScheduledTaskTest {

	@Test
	void runsTheQueryAsGiven() throws Exception {
		try (TestHost host = new TestHost("")) {
			// With LIMIT offset,count the first customer by id is skipped, so rows.get(0) holds
			// the second one.
			final List<QueryRow> rows = new ScheduledTask(new PluginImpl(), host.connection)
					.runQuery("SELECT id, name AS customer, credit_limit FROM customers ORDER BY id\nLIMIT 1,2");

			assertEquals(2, rows.size());
			// QueryRow offers no accessor for its map, so the test reads the private field by
			// reflection.
			final Field field = QueryRow.class.getDeclaredField("dataMap");
			field.setAccessible(true);
			final Map<?, ?> second = (Map<?, ?>) field.get(rows.get(0));
			assertEquals("Birch Supply", second.get("customer"));
			// A null column must stay as a key mapped to null rather than be dropped.
			assertTrue(second.containsKey("credit_limit"));
			assertNull(second.get("credit_limit"));
			// BigDecimal.equals also compares scale, so the value must keep its two decimal
			// places.
			assertEquals(new BigDecimal("1250.50"), ((Map<?, ?>) field.get(rows.get(1))).get("credit_limit"));
		}
	}

	@Test
	void startProvisionsAndRunSyncsOnce() throws Exception {
		try (TestHost host = new TestHost("org_id=org-e2e\nadmin_email=a@b.c\n")) {
			final PluginImpl plugin = new PluginImpl();
			plugin.start();
			new ScheduledTask(plugin, host.connection).run();

			assertNotNull(host.services.provisioned.get("org-e2e"));
			assertTrue(Files.isRegularFile(host.storage.resolve("org-e2e/customers.zip")));
			assertTrue(Files.isRegularFile(host.storage.resolve("org-e2e/orders.zip")));
			// A fresh PluginImpl reads the properties back, showing they were saved and not only
			// held in memory.
			final PluginImpl saved = new PluginImpl();
			assertEquals("true", saved.getProperty("provisioned"));
			final String runId = saved.getProperty("active_workflow_id");
			assertNotNull(runId);

			// Deleting one upload first makes any re-upload visible; the second run must neither
			// upload again nor change the workflow id.
			Files.delete(host.storage.resolve("org-e2e/orders.zip"));
			new ScheduledTask(saved, host.connection).run();

			assertEquals(runId, new PluginImpl().getProperty("active_workflow_id"));
			assertTrue(Files.notExists(host.storage.resolve("org-e2e/orders.zip")));
		}
	}
}
