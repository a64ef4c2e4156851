/*
 * Tests ScheduleLogic end to end against TestHost, which serves the outside services on a loopback
 * port and holds the sample host database in H2. Each test gets a fresh host, a PluginImpl that
 * reads the settings the host wrote, a provisioning request built by SettingsLogic, and a
 * ScheduleLogic whose clients are set up as for a provisioned org. Service behaviour is steered
 * through host.services.config, which sets the refresh times, signed-URL expiry and loading time.
 * What the services received is read back from host.services.provisioned,
 * host.services.notifications and the storage folder.
 */
package com.dortevia.plugins.insights.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevia.plugins.insights.TestHost;
import com.dortevia.plugins.insights.data.api.model.request.ProvisioningRequest;
import com.dortevia.plugins.insights.data.api.model.response.GetQueriesResponse.QueryData;
import com.dortevia.plugins.insights.data.exception.ApiException;
import com.dortevia.plugins.insights.data.exception.FlowException;
import com.dortevia.plugins.insights.schedule.ScheduledTask;
import com.dortevia.plugins.insights.ui.PluginImpl;
import com.google.gson.JsonArray;

import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScheduleLogicTest {

	private static final String ORG = "org-1";

	@TempDir
	java.nio.file.Path tempDir;

	private TestHost host;
	private PluginImpl plugin;
	private ProvisioningRequest request;
	private ScheduleLogic logic;

	@BeforeEach
	void setUp() throws Exception {
		// The host must exist before PluginImpl, because PluginImpl's constructor loads the
		// settings.properties that TestHost writes; the empty string means no saved settings.
		host = new TestHost("");
		plugin = new PluginImpl();
		request = new SettingsLogic(plugin).buildProvisioningRequest(ORG, "a@b.c");
		logic = newLogic(true);
	}

	@AfterEach
	void tearDown() throws Exception {
		host.close();
	}

	/**
	 * Prepares the clients the same way ScheduledTask.run does, with the given provisioned flag.
	 */
	private ScheduleLogic newLogic(final boolean provisioned) throws Exception {
		final ScheduleLogic scheduleLogic = new ScheduleLogic(ORG, new ScheduledTask(plugin, host.connection),
				new MetadataManager(plugin).getMetadata());
		scheduleLogic.initClients(request, provisioned);
		return scheduleLogic;
	}

	/** "file:id" of every row of every parquet file in the stored zip, sorted. */
	private List<String> storedRows(final String zipName) throws Exception {
		final List<String> rows = new ArrayList<>();
		// The services store each uploaded zip under storage/<org id>/<zip name>.
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(host.storage.resolve(ORG).resolve(zipName)))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (!entry.getName().endsWith(".parquet")) {
					continue; // Hadoop's .crc checksum files
				}
				// ParquetReader reads from a path, not a stream, so each entry is copied out under
				// its base name; Files.copy stops at the end of the current entry.
				final java.nio.file.Path file = tempDir.resolve(entry.getName().substring(entry.getName().lastIndexOf('/') + 1));
				Files.copy(zip, file);
				try (ParquetReader<Group> reader =
						ParquetReader.builder(new GroupReadSupport(), new Path(file.toString())).build()) {
					for (Group group = reader.read(); group != null; group = reader.read()) {
						// Records the row's id column with its file name, for example
						// "orders_1.parquet:1001".
						rows.add(file.getFileName() + ":" + group.getValueToString(group.getType().getFieldIndex("id"), 0));
					}
				}
			}
		}
		// Sorting makes the asserts independent of file order and row order.
		rows.sort(null);
		return rows;
	}

	/**
	 * Replaces the plan's refresh times with a single HH:mm time, for example 14:05.
	 */
	private void setRefreshTime(final LocalTime time) {
		final JsonArray refreshTimes = new JsonArray();
		refreshTimes.add(time.format(DateTimeFormatter.ofPattern("HH:mm")));
		host.services.config.add("refreshTimes", refreshTimes);
	}

	@Test
	void initClientsGivesAProvisionedOrgAFreshToken() throws Exception {
		final SettingsLogic settingsLogic = new SettingsLogic(plugin);
		// Provisions through SettingsLogic, whose client keeps the token it receives.
		settingsLogic.provision(ORG, request);

		final ScheduleLogic refreshed = newLogic(true);

		// The logic built afterwards with provisioned=true works with its own token, and the
		// earlier SettingsLogic token is now refused, so each provisioning replaces the token
		// before it.
		assertEquals(2, refreshed.getQueriesAndBuildSignedUrlMap().size());
		final ApiException stale = assertThrows(ApiException.class, () -> settingsLogic.getRefreshesPerDay(ORG));
		assertEquals("Invalid token", stale.getMessage());
		// With provisioned=false the logic gets no working token, and fetching queries fails with
		// FlowException.
		assertThrows(FlowException.class, () -> newLogic(false).getQueriesAndBuildSignedUrlMap());
	}

	@Test
	void checkProvisioningStatusProvisionsTheOrg() throws Exception {
		assertNotNull(logic.checkProvisioningStatus(request).getData().getToken());
		// The services record the provisioned org under its id.
		assertEquals(ORG, host.services.provisioned.get(ORG).get("orgId").getAsString());
	}

	@Test
	void canRunNewWorkflowFollowsTheOverrideThePlanAndTheActiveWorkflow() throws Exception {
		// With a workflow id given, a null first-sync flag still allows a run, while false refuses
		// it.
		assertTrue(logic.canRunNewWorkflow("run-1", null));
		assertFalse(logic.canRunNewWorkflow("run-1", false));

		// A refresh three hours away means no refresh is due.
		setRefreshTime(LocalTime.now().plusHours(3));
		assertFalse(logic.canRunNewWorkflow(null, false));
		// The override is read from the saved settings on every call, so changing it after the
		// logic was built still takes effect.
		plugin.setProperty("refresh_override", "true");
		assertTrue(logic.canRunNewWorkflow(null, false));
		// It is set back to false so that the next check does not rest on the override.
		plugin.setProperty("refresh_override", "false");
		setRefreshTime(LocalTime.now().plusMinutes(30));
		assertTrue(logic.canRunNewWorkflow(null, true));
	}

	@Test
	void exportsEachQueryInPagesAndRetriesAnExpiredUrlOnce() throws Exception {
		// With expiry 0 every URL from this call is already expired, and the 300-second setting
		// afterwards makes fresh URLs usable, so the export passes only if it asks for new URLs
		// after a refused upload.
		host.services.config.addProperty("urlExpirySeconds", 0);
		final List<QueryData> queries = logic.getQueriesAndBuildSignedUrlMap();
		host.services.config.addProperty("urlExpirySeconds", 300);

		// The result counts the exported queries, one per query.
		assertEquals(2, logic.runQueriesAndExportResults(queries));

		// The metadata written by TestHost sets query_pagination_size=2, so the five order rows
		// split into pages of 2, 2 and 1 rows, giving orders_1 to orders_3.
		assertEquals(List.of("orders_1.parquet:1001", "orders_1.parquet:1002", "orders_2.parquet:1003",
				"orders_2.parquet:1004", "orders_3.parquet:1005"),
				storedRows("orders.zip"));
		assertEquals(3, storedRows("customers.zip").size());
		// A retry that succeeds sends no notification.
		assertTrue(host.services.notifications.isEmpty());

		// When even the new URLs have expired, the retry fails as well, the export throws
		// FlowException and an UPLOAD_PARQUET notification is sent.
		host.services.config.addProperty("urlExpirySeconds", 0);
		assertThrows(FlowException.class, () -> logic.runQueriesAndExportResults(logic.getQueriesAndBuildSignedUrlMap()));
		assertTrue(host.services.notifications.get(0).startsWith("UPLOAD_PARQUET"));
	}

	@Test
	void commitsUploadsAndTracksTheRun() throws Exception {
		// A commit before any export fails and sends a COMMIT_AND_PUSH notification.
		assertThrows(FlowException.class, () -> logic.commitAndPushResults());
		assertTrue(host.services.notifications.get(0).startsWith("COMMIT_AND_PUSH"));

		logic.runQueriesAndExportResults(logic.getQueriesAndBuildSignedUrlMap());
		final String runId = logic.commitAndPushResults();

		// The run counts as incomplete while the services still report it as loading; setting
		// loadingSeconds to 0 completes it.
		assertFalse(logic.isActiveWorkflowComplete(runId));
		host.services.config.addProperty("loadingSeconds", 0);
		assertTrue(logic.isActiveWorkflowComplete(runId));
		// An unknown or empty run id counts as complete, so a saved id the service does not know
		// does not hold back later syncs.
		assertTrue(logic.isActiveWorkflowComplete("unknown-run"));
		assertTrue(logic.isActiveWorkflowComplete(""));
	}
}
