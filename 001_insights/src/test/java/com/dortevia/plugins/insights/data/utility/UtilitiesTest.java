/*
 * Tests the file helpers of FileConversions and the TimezoneConverter. It covers writing,
 * appending, reading and moving text files, zipping a folder found by name under the plug-in's
 * parquet folder or given by path, and abbreviating time zones. Files go to JUnit's temporary
 * folder except where the plug-in's folder or the working directory is what is being tested.
 */
package com.dortevia.plugins.insights.data.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest {

	/**
	 * JUnit creates this folder fresh for each test and deletes it afterwards.
	 */
	@TempDir
	Path tempDir;

	/**
	 * Collects the entry names in the zip's own order, so asserts can compare exact lists that
	 * include folder prefixes.
	 */
	private static List<String> entries(final File zip) throws Exception {
		final List<String> names = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			zipFile.stream().map(ZipEntry::getName).forEach(names::add);
		}
		return names;
	}

	@Test
	void writesReadsAndMovesFiles() throws Exception {
		final String path = tempDir.resolve("logs/log.txt").toString();
		// The logs folder does not exist yet, so this step needs writeToFile to create missing
		// parent folders.
		FileConversions.writeToFile(path, "first", false);
		FileConversions.writeToFile(path, "second", true);
		// Each write ends with a newline, and append=true keeps "first", which gives
		// "first\nsecond\n".
		assertEquals("first\nsecond\n", FileConversions.readFile(path));
		// With append=false the old content is replaced, leaving only "third\n".
		FileConversions.writeToFile(path, "third", false);
		assertEquals("third\n", FileConversions.readFile(path));

		final String moved = tempDir.resolve("archive/log.txt").toString();
		// The archive folder does not exist either; moveFile creates it, returns true and removes
		// the source.
		assertTrue(FileConversions.moveFile(path, moved));
		assertFalse(new File(path).exists());
		assertEquals("third\n", FileConversions.readFile(moved));

		// A bare file name stands in the working directory.
		FileConversions.writeToFile("bare.txt", "bare", false);
		assertTrue(FileConversions.moveFile("bare.txt", "moved.txt"));
		assertEquals("bare\n", FileConversions.readFile("moved.txt"));
		// The moved file lies in the working directory, outside tempDir, so it has to be deleted
		// by hand.
		Files.delete(Paths.get("moved.txt"));
	}

	@Test
	void zipsAFolderOfThePluginsParquetFolderByName() throws Exception {
		// The test writes into the plug-in's own parquet folder because the String overload of
		// zipFolder looks the name up there.
		final Path folder = Paths.get(FileConversions.getDranovanPath(), "plugins", "AI Insights", "parquet", "Sales");
		Files.createDirectories(folder.resolve("sub"));
		Files.writeString(folder.resolve("sub/a.parquet"), "rows");

		// "Sales.ZIP" finds the folder Sales, and the zip is written beside that folder as
		// Sales.zip with a lower-case extension.
		final File zip = FileConversions.zipFolder("Sales.ZIP");

		assertEquals(folder.resolveSibling("Sales.zip").toFile(), zip);
		// Entries start with the folder's own name and keep subfolders; no separate directory
		// entries appear.
		assertEquals(List.of("Sales/sub/a.parquet"), entries(zip));
		// A name with no matching folder gives null instead of an exception.
		assertNull(FileConversions.zipFolder("Missing"));
	}

	@Test
	void zipsADirectoryToATempFile() throws Exception {
		final Path directory = Files.createDirectories(tempDir.resolve("export/sub"));
		Files.writeString(directory.resolve("b.parquet"), "rows");

		// The Path overload also prefixes entries with the folder name, here "export".
		assertEquals(List.of("export/sub/b.parquet"), entries(FileConversions.zipFolder(tempDir.resolve("export"))));
		assertNull(FileConversions.zipFolder(tempDir.resolve("missing")));
	}

	@Test
	void abbreviatesKnownZonesAndFallsBackToUtc() {
		assertEquals("EST", TimezoneConverter.convertToAbbreviation("America/New_York"));
		// An unknown zone or a null zone both fall back to UTC instead of failing.
		assertEquals("UTC", TimezoneConverter.convertToAbbreviation("Mars/Olympus"));
		assertEquals("UTC", TimezoneConverter.convertToAbbreviation(null));
	}
}
