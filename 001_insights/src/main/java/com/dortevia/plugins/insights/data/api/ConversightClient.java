/*
 * Wraps the Conversight org endpoints. Each public method names a path under orgs/{orgId} and a
 * response type, and the private send builds the request and hands it to ClientFactory.execute for
 * the HTTP call and JSON decoding. A null body makes the request a GET and any body makes it a
 * POST. The token is shared state across calls: provision stores the token it receives and
 * setToken sets one, so one of them must run before any request that needs a bearer token. Every
 * failure reaches the caller as ApiException.
 */
package com.dortevia.plugins.insights.data.api;

import com.dortevia.plugins.insights.data.api.model.request.ProvisioningRequest;
import com.dortevia.plugins.insights.data.api.model.response.CommitAndPushResponse;
import com.dortevia.plugins.insights.data.api.model.response.DataIngestionResponse;
import com.dortevia.plugins.insights.data.api.model.response.GetPlanResponse;
import com.dortevia.plugins.insights.data.api.model.response.GetQueriesResponse;
import com.dortevia.plugins.insights.data.api.model.response.ProvisioningResponse;
import com.dortevia.plugins.insights.data.exception.ApiException;
import com.dortevia.plugins.insights.ui.constants.NotificationStageConst;
import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The Conversight API. Every request carries the API key from Access Bridge and, once there is
 * one, the org's token.
 */
public class ConversightClient {

	/**
	 * Content type for every POST body that send builds.
	 */
	private static final MediaType JSON = MediaType.get("application/json");

	private final HttpUrl baseUrl;
	private final String apiKey;
	/**
	 * Null until provision or setToken sets it; while it is null, send adds no Authorization
	 * header.
	 */
	private String token;

	public ConversightClient(final String baseUrl, final String apiKey) {
		// A base address that is not a valid http or https URL makes HttpUrl.get throw
		// IllegalArgumentException here, at construction, not at the first request.
		this.baseUrl = HttpUrl.get(baseUrl);
		this.apiKey = apiKey;
	}

	public void setToken(final String token) {
		this.token = token;
	}

	/**
	 * The token of a successful provisioning is kept for the requests that follow.
	 */
	public ProvisioningResponse provision(final String orgId, final ProvisioningRequest provisioningRequest)
			throws ApiException {
		final ProvisioningResponse response = send(orgId, "provision",
				ClientFactory.GSON.toJson(provisioningRequest), ProvisioningResponse.class);
		// A response without data leaves the earlier token in place, but data with a null token
		// sets the token to null, so later requests go out without a bearer header.
		if (response != null && response.getData() != null) {
			token = response.getData().getToken();
		}
		return response;
	}

	public GetPlanResponse getPlan(final String orgId) throws ApiException {
		return send(orgId, "plan", null, GetPlanResponse.class);
	}

	public GetQueriesResponse getQueries(final String orgId) throws ApiException {
		return send(orgId, "queries", null, GetQueriesResponse.class);
	}

	public DataIngestionResponse checkDataIngestionStatus(final String orgId, final String runId)
			throws ApiException {
		// The run id goes through addPathSegments, so for run id r1 the request is a GET to
		// <base>/orgs/{orgId}/runs/r1.
		return send(orgId, "runs/" + runId, null, DataIngestionResponse.class);
	}

	public CommitAndPushResponse commitAndPush(final String orgId) throws ApiException {
		// The empty JSON object is sent only so that send makes this a POST, because a null body
		// would make it a GET.
		return send(orgId, "commit", "{}", CommitAndPushResponse.class);
	}

	public void notify(final String orgId, final NotificationStageConst stage, final String message)
			throws ApiException {
		final JsonObject notification = new JsonObject();
		notification.addProperty("stage", stage.name());
		notification.addProperty("message", message);
		// The body has the form {"stage":"UPLOAD_PARQUET","message":"..."}; the answer is decoded
		// as a JsonObject only so that a failure still throws, and it is then dropped.
		send(orgId, "notifications", notification.toString(), JsonObject.class);
	}

	/**
	 * GETs orgs/{orgId}/{path}, or POSTs the JSON body there when there is one.
	 */
	private <T> T send(final String orgId, final String path, final String jsonBody, final Class<T> type)
			throws ApiException {
		// The org id is added as one encoded segment, while the path is split on '/', so "runs/r1"
		// becomes two segments after orgs/{orgId}.
		final HttpUrl url = baseUrl.newBuilder().addPathSegment("orgs").addPathSegment(orgId)
				.addPathSegments(path).build();
		final Request.Builder request = new Request.Builder().url(url).header("X-Api-Key", apiKey);
		if (token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		if (jsonBody != null) {
			request.post(RequestBody.create(jsonBody, JSON));
		}
		return ClientFactory.execute(request.build(), type);
	}
}
