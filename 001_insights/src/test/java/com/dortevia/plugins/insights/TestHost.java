package com.dortevia.plugins.insights;

import com.dortevia.plugins.insights.data.utility.FileConversions;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import stubs.ServiceStandIns;

/**
 * The outside services' stand-in on a free loopback port, the plug-in's folder under target/ with
 * metadata pointing at it and the given settings, and H2 in MySQL mode holding the sample host
 * database.
 */
public class TestHost implements AutoCloseable {

	public static final Path STUBS = Paths.get(FileConversions.getDranovanPath(), "..", "..", "stubs").normalize();

	public final ServiceStandIns services;
	public final Path storage;
	public final Connection connection;

	public TestHost(final String settings) throws Exception {
		storage = Files.createTempDirectory("storage");
		services = new ServiceStandIns(
				JsonParser.parseString(Files.readString(STUBS.resolve("services.json"))).getAsJsonObject(), storage);
		final String url = "http://localhost:" + services.start(0);
		final Path folder = Files.createDirectories(Paths.get(FileConversions.getDranovanPath(), "plugins", "AI Insights"));
		Files.writeString(folder.resolve("metadata.properties"), "access_bridge_url=" + url
				+ "/access-bridge/credentials\nconversight_url=" + url + "/conversight\nquery_pagination_size=2\n");
		Files.writeString(folder.resolve("settings.properties"), settings);
		connection = DriverManager.getConnection("jdbc:h2:mem:;MODE=MySQL;DATABASE_TO_LOWER=TRUE");
		connection.createStatement().execute("RUNSCRIPT FROM '" + STUBS.resolve("host-database.sql") + "'");
	}

	@Override
	public void close() throws Exception {
		services.stop();
		connection.close();
	}
}
