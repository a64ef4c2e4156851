package com.dortevia.plugins.insights.data.api;

import com.dortevia.plugins.insights.data.api.model.response.GetCredentialsResponse;
import com.dortevia.plugins.insights.data.exception.ApiException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Properties;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Creates the API clients, which share one HTTP client. The Conversight address is the metadata
 * setting conversight_url.
 */
public class ClientFactory {

	static final OkHttpClient HTTP_CLIENT = new OkHttpClient();
	static final Gson GSON = new Gson();

	private ClientFactory() {
	}

	public static AccessBridgeClient getAccessBridgeClient(final String url) {
		return new AccessBridgeClient(url);
	}

	public static ConversightClient getConversightClient(final GetCredentialsResponse credentials,
			final Properties metadata) {
		return new ConversightClient(metadata.getProperty("conversight_url"), credentials.getApiKey());
	}

	public static GoogleCloudClient getGoogleCloudClient() {
		return new GoogleCloudClient();
	}

	/**
	 * Reads a successful answer as the given type. Any other answer throws ApiException with the
	 * service's error message, or with the status and body when it gives none.
	 */
	static <T> T execute(final Request request, final Class<T> type) throws ApiException {
		final String body;
		try (Response response = HTTP_CLIENT.newCall(request).execute()) {
			body = response.body().string();
			if (!response.isSuccessful()) {
				throw new ApiException(errorMessage(response.code(), body));
			}
		} catch (IOException e) {
			throw new ApiException("Request to " + request.url() + " failed: " + e.getMessage());
		}
		try {
			return GSON.fromJson(body, type);
		} catch (JsonParseException e) {
			throw new ApiException("Unreadable answer from " + request.url() + ": " + body);
		}
	}

	private static String errorMessage(final int code, final String body) {
		try {
			return GSON.fromJson(body, JsonObject.class).get("message").getAsString();
		} catch (RuntimeException e) {
			return "HTTP " + code + ": " + body;
		}
	}
}
