/*
 * Runs one scheduled export of local query results to a remote data service. After initClients
 * builds the API and cloud-upload clients, the public methods check whether a previous ingestion
 * run is still loading and whether a new run is due. They then fetch the query list, which also
 * records each query's signed upload URL, run each query page by page into parquet files, zip and
 * upload each query's folder, and commit and push to get a run ID. The signed-URL map and the
 * per-query temp directory are shared instance state, so getQueriesAndBuildSignedUrlMap must run
 * before runQueriesAndExportResults. Stage failures are reported through notify and rethrown as
 * FlowException.
 */
package com.dortevia.plugins.insights.logic;

import static com.dortevia.plugins.insights.ui.constants.NotificationStageConst.COMMIT_AND_PUSH;
import static com.dortevia.plugins.insights.ui.constants.NotificationStageConst.GET_PLAN;
import static com.dortevia.plugins.insights.ui.constants.NotificationStageConst.GET_QUERIES;
import static com.dortevia.plugins.insights.ui.constants.NotificationStageConst.UPLOAD_PARQUET;

import com.evnt.util.Util;
import com.dortevia.fbo.impl.dataexport.QueryRow;
import com.dortevia.plugins.insights.data.api.AccessBridgeClient;
import com.dortevia.plugins.insights.data.api.ClientFactory;
import com.dortevia.plugins.insights.data.api.ConversightClient;
import com.dortevia.plugins.insights.data.api.GoogleCloudClient;
import com.dortevia.plugins.insights.data.api.model.request.ProvisioningRequest;
import com.dortevia.plugins.insights.data.api.model.response.CommitAndPushResponse;
import com.dortevia.plugins.insights.data.api.model.response.DataIngestionResponse;
import com.dortevia.plugins.insights.data.api.model.response.GetCredentialsResponse;
import com.dortevia.plugins.insights.data.api.model.response.GetPlanResponse;
import com.dortevia.plugins.insights.data.api.model.response.GetQueriesResponse;
import com.dortevia.plugins.insights.data.api.model.response.GetQueriesResponse.QueryData;
import com.dortevia.plugins.insights.data.api.model.response.ProvisioningResponse;
import com.dortevia.plugins.insights.data.exception.ApiException;
import com.dortevia.plugins.insights.data.exception.FlowException;
import com.dortevia.plugins.insights.data.exception.InvalidUrlException;
import com.dortevia.plugins.insights.data.exception.SignedUploadException;
import com.dortevia.plugins.insights.data.exception.TokenException;
import com.dortevia.plugins.insights.data.properties.PropertyManager;
import com.dortevia.plugins.insights.data.utility.DataConversions;
import com.dortevia.plugins.insights.data.utility.FileConversions;
import com.dortevia.plugins.insights.schedule.ScheduledTask;
import com.dortevia.plugins.insights.ui.constants.NotificationStageConst;
import com.dortevia.util.logging.FBLogger;
import com.dranovan.utilities.ParquetGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import okhttp3.HttpUrl;

public class ScheduleLogic {

	private final String orgId;
	/**
	 * Runs the export SQL and supplies the settings read by PropertyManager when deciding whether
	 * a refresh override is on.
	 */
	private final ScheduledTask scheduledTask;
	/**
	 * Supplies access_bridge_url and query_pagination_size, and is passed to the client factory to
	 * configure the API client.
	 */
	private final Properties metadata;
	private ConversightClient conversightClient;
	private GoogleCloudClient googleCloudClient;
	/**
	 * Maps query name to signed upload URL; it is replaced on each successful query fetch and read
	 * during export and re-upload.
	 */
	private Map<String, String> signedUrlMap;
	/**
	 * Folder holding the current query's parquet files: cleared per query in
	 * runQueryAndUploadResults, created lazily by the first buildParquetFile call, then zipped.
	 */
	private Path currentWorkflowTempDir;

	static {
		// Runs once when the class loads. On Windows it points hadoop.home.dir at HADOOP_HOME, or
		// at C:\hadoop when that variable is unset or empty.
		String os = System.getProperty("os.name");
		if (os != null && os.toLowerCase().contains("win")) {
			String hadoopHome = System.getenv("HADOOP_HOME");
			if (hadoopHome == null || hadoopHome.isEmpty()) {
				hadoopHome = "C:\\hadoop";
			}
			System.setProperty("hadoop.home.dir", hadoopHome);
			FBLogger.info("Set hadoop.home.dir to: " + hadoopHome);
		}
	}

	public ScheduleLogic(String orgId, ScheduledTask scheduledTask, Properties metadata) {
		this.orgId = orgId;
		this.scheduledTask = scheduledTask;
		this.metadata = metadata;
	}

	/**
	 * Order matters: credentials come from the access bridge first because the API client is built
	 * from them, and the token refresh needs that client. When not provisioned, the client keeps
	 * whatever token the factory gave it.
	 */
	public void initClients(ProvisioningRequest provisioningRequest, Boolean isProvisioned) throws TokenException,
			ApiException {
		final AccessBridgeClient accessBridgeClient =
			ClientFactory.getAccessBridgeClient(metadata.getProperty("access_bridge_url"));
		final GetCredentialsResponse credentials = accessBridgeClient.getCredentials();
		conversightClient = ClientFactory.getConversightClient(credentials, metadata);
		googleCloudClient = ClientFactory.getGoogleCloudClient();
		// A provisioned org gets a fresh token from a provision call; a null or empty token aborts
		// with TokenException rather than leaving the client unauthenticated.
		if (DataConversions.checkBoolean(isProvisioned)) {
			final String token = refreshToken(provisioningRequest);
			if (Util.isEmpty(token)) {
				throw new TokenException();
			}
			conversightClient.setToken(token);
		}
	}

	/**
	 * Returns null when the response or its data is missing, while an ApiException from the call
	 * propagates to the caller.
	 */
	public ProvisioningResponse checkProvisioningStatus(final ProvisioningRequest provisioningRequest)
			throws ApiException {
		final ProvisioningResponse response = conversightClient.provision(orgId, provisioningRequest);
		if (isValidProvisioningResponse(response)) {
			return response;
		}
		return null;
	}

	/**
	 * Answers true in every case where no loading run blocks a new one: no active ID, an unusable
	 * response, or a server reply of "Invalid run ID". Any other error becomes a FlowException.
	 */
	public boolean isActiveWorkflowComplete(final String activeWorkflowId) throws FlowException {
		try {
			if (Util.isEmpty(activeWorkflowId)) {
				return true;
			}
			final DataIngestionResponse response =
				conversightClient.checkDataIngestionStatus(orgId, activeWorkflowId);
			if (!isValidDataIngestionResponse(response)) {
				FBLogger.error("Invalid data ingestion response: " + response);
				return true;
			}
			final String status = response.getData().getStatus();
			// Only a status equal to "loading", ignoring case, counts as unfinished; for example
			// "failed" or "complete" both return true.
			return !status.equalsIgnoreCase("loading");
		} catch (Exception e) {
			if (e instanceof ApiException && e.getMessage().equalsIgnoreCase("Invalid run ID")) {
				return true;
			}
			throw new FlowException("Failed to check status of active workflow.", e);
		}
	}

	/**
	 * An invalid or empty response is reported and yields an empty list without touching
	 * signedUrlMap, so the previous map, if any, stays in place.
	 */
	public List<QueryData> getQueriesAndBuildSignedUrlMap() throws FlowException {
		try {
			final GetQueriesResponse response = conversightClient.getQueries(orgId);
			if (!isValidGetQueriesResponse(response)) {
				final String errorMessage = "Invalid get queries response: " + response;
				FBLogger.error(errorMessage);
				notify(GET_QUERIES, errorMessage);
				return Collections.emptyList();
			}
			signedUrlMap = new HashMap<>();
			final List<QueryData> queryDataList = response.getData().getQueryDataList();
			for(QueryData queryData : queryDataList) {
				signedUrlMap.put(queryData.getName(), queryData.getSignedUrl());
			}
			return queryDataList;
		} catch (Exception e) {
			final String errorMessage = "Failed to get queries.\n" + e.getMessage();
			notify(GET_QUERIES, errorMessage);
			throw new FlowException(errorMessage, e);
		}
	}

	/**
	 * Needs signedUrlMap from a prior getQueriesAndBuildSignedUrlMap call. The count includes
	 * every query in the list, also ones runQueryAndUploadResults skips as invalid, and the first
	 * FlowException stops the remaining queries.
	 */
	public Integer runQueriesAndExportResults(final List<QueryData> queriesToRun) throws FlowException {
		if (Util.isEmpty(queriesToRun)) {
			return 0;
		}
		Integer queryCount = 0;
		for (QueryData queryData : queriesToRun) {
			// The URL is taken from the map, not from the passed object, so a query name missing
			// from the map gets a null URL and then fails validation.
			queryData.setSignedUrl(signedUrlMap.get(queryData.getName()));
			runQueryAndUploadResults(queryData);
			queryCount++;
		}
		return queryCount;
	}

	/**
	 * Succeeds only when the response has data and a status equal to "success", ignoring case; the
	 * run ID it returns is what isActiveWorkflowComplete later polls.
	 */
	public String commitAndPushResults() throws FlowException {
		try {
			final CommitAndPushResponse response = conversightClient.commitAndPush(orgId);
			if (!isValidCommitAndPushResponse(response) || !response.getStatus().equalsIgnoreCase("success")) {
				final String errorMessage = "Commit and push request was not successful.\n" + response;
				notify(COMMIT_AND_PUSH, errorMessage);
				throw new FlowException(errorMessage);
			}
			return response.getData().getRunId();
		} catch (FlowException e) {
			throw e;
		} catch (Exception e) {
			final String errorMessage = "Failed to commit and push results.\n" + e.getMessage();
			notify(COMMIT_AND_PUSH, errorMessage);
			throw new FlowException(errorMessage, e);
		}
	}

	public boolean canRunNewWorkflow(final String activeWorkflowId, final Boolean isFirstSync)
				throws FlowException {
		/*
		* A new workflow may run when no workflow is active and either the refresh override is enabled
		* or one of the plan's refresh times is within an hour of now.
		* */
		if (isFirstSync == null) {
			// Only null short-circuits here; true and false follow the same path below.
			return true;
		}
		if (!Util.isEmpty(activeWorkflowId)) {
			return false;
		}
		try {
			final GetPlanResponse planResponse = conversightClient.getPlan(orgId);
			if (!isValidGetPlanResponse(planResponse)) {
				final String errorMessage = "Failed to get plan response: " + planResponse;
				FBLogger.error(errorMessage);
				notify(GET_PLAN, errorMessage);
				return false;
			}
			// The plan is fetched and validated before the override is checked, so an unusable
			// plan blocks a run even when the override is enabled.
			final PropertyManager propertyManager = new PropertyManager(this.scheduledTask);
			if (propertyManager.refreshOverrideEnabled()) {
				return true;
			}
			for (Date refreshTime : planResponse.getData().getRefreshTimes()) {
				if (isWithinAnHour(refreshTime)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			throw new FlowException("Failed to determine if new workflow can be run.\n"
					+ e.getMessage(), e);
		}
	}

	/**
	 * Provisioning an already provisioned org is used here only to read the token back. A response
	 * without data yields null, which initClients turns into TokenException.
	 */
	private String refreshToken(final ProvisioningRequest provisioningRequest) throws TokenException {
		try {
			final ProvisioningResponse provisioningResponse = conversightClient.provision(orgId, provisioningRequest);
			if (!isValidProvisioningResponse(provisioningResponse)) {
				return null;
			}
			return provisioningResponse.getData().getToken();
		} catch (ApiException e) {
			FBLogger.error(e.getMessage(), e);
			throw new TokenException();
		} 
	}

	private boolean isValidProvisioningResponse(final ProvisioningResponse provisioningResponse) {
		return provisioningResponse != null && provisioningResponse.getData() != null;
	}

	private boolean isValidCommitAndPushResponse(final CommitAndPushResponse response) {
		return response != null && response.getData() != null;
	}

	/**
	 * Handles one query end to end: parquet pages, zip, upload, then zip deletion. Invalid query
	 * data and a null zip are logged and skipped without an exception.
	 */
	private void runQueryAndUploadResults(final QueryData queryData) throws FlowException {
		File zipFile = null;
		try {
			if (!isValidQueryData(queryData)) {
				FBLogger.error("Invalid query data: " + queryData);
				return;
			}

			// Reset so the first parquet of this query creates a new timestamped folder instead of
			// adding to the previous query's folder.
			currentWorkflowTempDir = null;

			runPagedQueriesAndBuildParquets(queryData);
			// Zips the whole folder, so every page file of this query goes up in one archive.
			zipFile = FileConversions.zipFolder(currentWorkflowTempDir);
			if (zipFile == null) {
				FBLogger.warn("ZipFile cannot be null when uploading to signedUrl:" + queryData.getSignedUrl());
				return;
			}
			uploadAndEnsureValidSignedUrl(queryData.getSignedUrl(), queryData.getName(), zipFile);
			// After upload is successful, delete the zip file if it exists
			if (zipFile != null && zipFile.exists()) {
				try {
					Files.delete(zipFile.toPath());
					FBLogger.info("Deleted temp zip file: " + zipFile.getPath());
				} catch (IOException e) {
					FBLogger.error("Failed to delete temp zip file: " + zipFile.getPath(), e);
				}
			}

			FBLogger.info("Upload successful. Parquet files will be cleaned up by scheduled cleanup after 12 hours: " + currentWorkflowTempDir);
		} catch (Exception e) {
			FBLogger.error("Error during query upload workflow", e);
			throw e;
		} 
	}

	/**
	 * Wraps any failure from the scheduled task with the full query text for the error message.
	 */
	private List<QueryRow> runQuery(final String query) throws FlowException {
		try {
			return scheduledTask.runQuery(query);
		} catch (Exception e) {
			throw new FlowException("Failed to run query:\n" + query, e);
		}
	}

	/**
	 * A null zip returns quietly, which the caller treats as a successful upload.
	 */
	private void upload(final String signedUrl, final File zipFile)
			throws InvalidUrlException, SignedUploadException {
		if (zipFile == null) {
			FBLogger.warn("ZipFile cannot be null when uploading to signedUrl:" + signedUrl);
			return;
		}
		// OkHttp's HttpUrl.parse returns null for a malformed URL, which is turned into
		// InvalidUrlException so the caller can refetch it.
		final HttpUrl url = HttpUrl.parse(signedUrl);
		if (url == null) {
			throw new InvalidUrlException(signedUrl);
		}

		googleCloudClient.uploadToSignedUrl(url, zipFile);
	}

	/**
	 * Tries the upload at most twice. The first expired-URL or invalid-URL failure refetches all
	 * queries to get a new signed URL for this name, and a second such failure is notified and
	 * thrown. Any other exception fails at once.
	 */
	private void uploadAndEnsureValidSignedUrl(String signedUrl, final String queryName, final File zipFile)
			throws FlowException {
		boolean updated = false;
		do {
			try {
				upload(signedUrl, zipFile);
				return;
			} catch (SignedUploadException e) {
				if (updated) {
					final String errorMessage = "Signed URL expired: " + signedUrl;
					notify(UPLOAD_PARQUET, errorMessage);
					throw new FlowException(errorMessage, e);
				}
				// signedUrl might have expired, so fetch and update from server side then attempt to upload once again
				updated = true;
			} catch (InvalidUrlException e) {
				if (updated) {
					final String errorMessage = "Signed URL Invalid: " + signedUrl;
					notify(UPLOAD_PARQUET, errorMessage);
					throw new FlowException(errorMessage, e);
				}
				// signedUrl might have expired, so fetch and update from server side then attempt to upload once again
				updated = true;
			} catch (Exception e) {
				final String errorMessage = "Failed to upload query results to provided URL: " + signedUrl;
				notify(UPLOAD_PARQUET, errorMessage);
				throw new FlowException(errorMessage, e);
			}
			// Refetching rebuilds signedUrlMap from the server; if the name is absent from it, the
			// retry gets a null URL and fails as invalid.
			if (updated) {
				getQueriesAndBuildSignedUrlMap();
				signedUrl = signedUrlMap.get(queryName);
			}
		} while (updated);
	}

	/**
	 * Pages through the query with MySQL-style LIMIT offset,count until a page comes back empty,
	 * writing one parquet per page. With take 5000 the pages are "LIMIT 0,5000", "LIMIT 5000,5000"
	 * and so on, named name_1, name_2, and so on.
	 */
	private void runPagedQueriesAndBuildParquets(final QueryData queryData) throws FlowException {
		try {
			// A missing or non-numeric pagination size falls back to 5000 rows per page.
			Integer take = DataConversions.toInteger(metadata.getProperty("query_pagination_size"));
			if (take == null) {
				take = 5000;
			}
			int skip = 0;
			int fileCount = 1;
			boolean hasResults = false;
			final List<File> parquets = new ArrayList<>();
			final List<QueryRow> initialQueryResults = new ArrayList<>();
			// An empty page-1 parquet is written up front, so a query with no rows still creates
			// the temp folder and leaves a file in it for zipping.
			parquets.add(buildParquetFile(buildPagedQueryName(queryData.getName(), fileCount), initialQueryResults,
					queryData.getSchema()));
			while (true) {
				final String query = queryData.getQuery() + "\n" +
						"LIMIT " + skip + "," + take;
				final List<QueryRow> queryResults = runQuery(query);
				if (Util.isEmpty(queryResults)) {
					break;
				}
				// Once real rows arrive, the empty placeholder is dropped from the list and page 1
				// is written again under the same name.
				if (!hasResults) {
					parquets.remove(0);
					hasResults = true;
				}
				parquets.add(buildParquetFile(buildPagedQueryName(queryData.getName(), fileCount), queryResults,
						queryData.getSchema()));
				skip += take;
				fileCount++;
			}
		} catch (Exception e) {
			final String errorMessage =
					"Failed to build parquet file(s) from query results.\n" + e.getMessage();
			notify(GET_QUERIES, errorMessage);
			throw new FlowException(errorMessage, e);
		}
	}

	/**
	 * Errors while notifying are only logged, so a failed report never replaces the exception the
	 * caller is about to throw.
	 */
	public void notify(final NotificationStageConst notificationType, final String errorMessage) {
		try {
			conversightClient.notify(orgId, notificationType, errorMessage);
		} catch (Exception e) {
			FBLogger.error(e.getMessage(), e);
		}
	}

	/**
	 * Output goes to <tmpdir>/<fixed
	 * subfolder>/ai-insights-<folder>-<millis>/<parquetFileName>.parquet. The folder name is fixed
	 * by the first call for the current query.
	 */
	private File buildParquetFile(final String parquetFileName, List<QueryRow> queryRows,
			final Properties parquetSchema) throws Exception {
		// Takes everything before the last underscore: "sales_by_day_1" gives "sales_by_day". The
		// name must therefore contain an underscore, which buildPagedQueryName always adds.
		final String zipFileFolderName = parquetFileName.substring(0, parquetFileName.lastIndexOf("_"));

		// Pick a unique timestamped temp directory for this workflow
		if (currentWorkflowTempDir == null) {
			final String timestamp = String.valueOf(System.currentTimeMillis());
			final String osTempDir = System.getProperty("java.io.tmpdir");
			final String tempDirPath = osTempDir + File.separator + "dranovan-ai-insights"
										+ File.separator + "ai-insights-" + zipFileFolderName + "-" + timestamp;
			currentWorkflowTempDir = Paths.get(tempDirPath);
			FBLogger.info("Parquet files will be created in: " + currentWorkflowTempDir.toAbsolutePath());
		}

		final String outputPath = currentWorkflowTempDir.toString() + File.separator + parquetFileName + ".parquet";

		// Set hadoop.home.dir again on every call, before ParquetGenerator runs
		final String os = System.getProperty("os.name");
		if (os != null && os.toLowerCase().contains("win")) {
			String hadoopHome = System.getenv("HADOOP_HOME");
			if (hadoopHome == null || hadoopHome.isEmpty()) {
				hadoopHome = "C:\\hadoop";
			}
			System.setProperty("hadoop.home.dir", hadoopHome);
			FBLogger.info("FORCED hadoop.home.dir to: " + hadoopHome + " (before ParquetGenerator call)");
		}

		ParquetGenerator parquetGenerator = new ParquetGenerator();
        List<Object> queryResults;
        if (!Util.isEmpty(queryRows)) {
            // Reinterprets the same row list as List<Object> for the generator; an empty or null
            // list becomes a new empty list, so the schema-only file is still written.
            queryResults = (List<Object>) (List<?>) queryRows;
        } else {
            queryResults = new ArrayList<>();
        }

        parquetGenerator.buildParquetWithDefinedSchema(queryResults, parquetSchema, outputPath);
		return new File(outputPath);
	}

	private boolean isValidQueryData(final QueryData queryData) {
		return queryData != null
			&& !Util.isEmpty(queryData.getQuery())
			&& !Util.isEmpty(queryData.getName())
			&& !Util.isEmpty(queryData.getSignedUrl());
	}

	private boolean isValidDataIngestionResponse(final DataIngestionResponse response) {
		return response != null
				&& response.getData() != null
				&& !Util.isEmpty(response.getData().getStatus());
	}

	private boolean isValidGetQueriesResponse(final GetQueriesResponse response) {
		return response != null
				&& response.getData() != null
				&& !Util.isEmpty(response.getData().getQueryDataList());
	}

	private boolean isValidGetPlanResponse(final GetPlanResponse response) {
		return response != null
				&& response.getData() != null
				&& !Util.isEmpty(response.getData().getRefreshTimes());
	}

	/**
	 * Compares only the time of day in the system zone, ignoring the date, so a refresh time from
	 * any day matches daily.
	 */
	private boolean isWithinAnHour(final Date date) {
		if (date == null) {
			return false;
		}
		final LocalTime dateLocalTime = date.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
		final LocalTime nowLocalTime = LocalTime.now();
		final long directDiff = Math.abs(ChronoUnit.MINUTES.between(nowLocalTime, dateLocalTime));
		// Times of day wrap at midnight, so also consider the distance the other way round the clock
		final long diffInMinutes = Math.min(directDiff, 24 * 60 - directDiff);
		// For example, a refresh at 23:30 and now 00:15 are 1395 minutes apart directly and 45
		// minutes around midnight, so the result is true.
		return diffInMinutes <= 60;
	}

	/**
	 * Drops the text after the last dot and adds the page number: "orders.sql" with page 2 gives
	 * "orders_2", and "orders" gives "orders_2" too.
	 */
	private String buildPagedQueryName(String zipName, final Integer page) {
		final int lastDotIndex = zipName.lastIndexOf('.');
		if (lastDotIndex < 0) {
			return zipName + "_" + page;
		}
		return zipName.substring(0, lastDotIndex) + "_" + page;
	}

}
