package com.dortevia.plugins.insights.data.utility;

import com.evnt.util.Util;
import com.dortevia.util.logging.FBLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Scanner;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * A utility class for file conversions.
 */
public class FileConversions {

    private FileConversions() {
    }

    /**
     * Writes logEntry, followed by a line separator, to the file at the given path.  The parent directory is
     * created if it does not exist.  The entry is appended to the file when append is true, otherwise the file
     * is overwritten.
     *
     * @param filePath The location of the log file.
     * @param logEntry The message(s) to be logged.
     * @param append   Whether to append the entry to the end of the log or not.
     */
    public static void writeToFile(String filePath, String logEntry, boolean append) throws IOException {
        File file = new File(filePath);
        checkDirectory(file.getParentFile());
        FileWriter fw = new FileWriter(file, append);
        try (BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write(logEntry);
            bw.newLine();
        }
    }

    /**
     * Renames a file.
     *
     * @param originalPath The file to rename.
     * @param newPath      The rename location.
     * @return Whether the rename succeeded.
     */
    public static boolean moveFile(String originalPath, String newPath) {
        File originalFile = new File(originalPath);
        File newFile = new File(newPath);
        checkDirectory(newFile.getParentFile());
        // Returns false rather than throwing when the rename cannot be done, for example across
        // file systems or onto an existing file.
        return originalFile.renameTo(newFile);
    }

    /**
     * Checks a directory and creates it, if needed.
     *
     * @param directory The directory to check and create, with any missing parents; null for the working directory.
     */
    public static void checkDirectory(File directory) {
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Converts file content to a string.
     *
     * @param path The location of the file.
     * @return Returns a string representation of the file's content.
     */
    public static String readFile(String path) throws IOException {
        File file = new File(path);
        try {
            Scanner fileReader = new Scanner(file);
            StringBuilder fileContent = new StringBuilder();
            // nextLine strips every line separator, so "a\r\nb" comes back as "a\nb\n". Every
            // line, including the last, ends with "\n".
            while (fileReader.hasNextLine()) {
                String line = fileReader.nextLine();
                fileContent.append(line).append("\n");
            }
            fileReader.close();
            return fileContent.toString();
        } catch (Exception exception) {
            String message = MessageFormat.format("Failed to read {0} data.\n{1}", file.getName(), exception.getMessage());
            FBLogger.error(message, exception);
            // The same exception is rethrown after logging, so callers see it too.
            throw exception;
        }
    }

    /**
     * Retrieves the dranovan installation path.
     *
     * @return The absolute path to dranovan installation directory.
     */
    public static String getDranovanPath() {
        // This is the grandparent of the working directory. For example, a working directory of
        // /opt/x/server/bin gives /opt/x.
        return Paths.get("").toAbsolutePath().getParent().getParent().toAbsolutePath().toString();
    }

    /**
     * Compresses a folder given the leaf part of its path into a zip file.
     * The folder is assumed to be under the plugin's Parquet export folder path.
     *
     * @param zipFileName leaf part of the folder path - can include ".zip" or not
     * @return a File handle to the created zip file or null if failure
     */
    public static File zipFolder(String zipFileName) {
        if (Util.isEmpty(zipFileName)) {
            FBLogger.warn("Zip file name cannot be null or empty.");
            return null;
        }

        String folderName = FileConversions.getDranovanPath() + "/plugins/AI Insights/parquet/";
        // The suffix test ignores case, so "Sales.ZIP" and "Sales" both name the folder
        // .../parquet/Sales, and 4 is the length of ".zip".
        if (zipFileName.toLowerCase().endsWith(".zip")) {
            folderName = folderName + zipFileName.substring(0, zipFileName.length() - 4);
        } else {
            folderName = folderName + zipFileName;
        }

        File folderToZip = new File(folderName);
        if (!folderToZip.exists() || !folderToZip.isDirectory()) {
            FBLogger.error("The provided path must be an existing directory. " + folderToZip.getAbsolutePath());
            return null;
        }

        // The archive is written beside the folder, not inside it, so it never lists itself as an
        // entry.
        String zipFilePath = folderName + ".zip";
        try (ZipArchiveOutputStream zipOutputStream = new ZipArchiveOutputStream(Files.newOutputStream(Paths.get(zipFilePath)))) {
            zipFolderRecursive(folderToZip, folderToZip.getName(), zipOutputStream);
            return new File(zipFilePath);
        } catch (IOException e) {
            FBLogger.error("Failed to zip folder.", e);
            return null;
        }
    }

    /**
     * Recursively zips the contents of a folder using Apache Commons Compress.
     *
     * @param folderToZip  the directory to be zipped
     * @param parentFolder the name of the folder currently being zipped - this
     *                     keeps the folder structure
     * @param zipOutputStream the ZIP output stream to write to
     * @throws IOException if an I/O error occurs
     */
    private static void zipFolderRecursive(File folderToZip, String parentFolder, ZipArchiveOutputStream zipOutputStream) throws IOException {
        File[] files = folderToZip.listFiles();
        // listFiles gives null when the path is not a readable directory, and that subtree is then
        // skipped silently.
        if (files == null) return;

        for (File file : files) {
            // Entry names always use "/" and start at the root folder name, for example
            // "Sales/sub/a.parquet". Empty directories get no entry.
            String zipEntryName = parentFolder + "/" + file.getName();
            if (file.isDirectory()) {
                zipFolderRecursive(file, zipEntryName, zipOutputStream);
            } else {
                addToZip(file, zipEntryName, zipOutputStream);
            }
        }
    }

    /**
     * Adds a file to the ZIP archive with the specified entry name.
     *
     * @param fileToAdd     the file to be added to the zip
     * @param zipEntryName  the name of the file entry in the zip
     * @param zipOutputStream the ZIP output stream to write to
     * @throws IOException if an I/O error occurs
     */
    private static void addToZip(File fileToAdd, String zipEntryName, ZipArchiveOutputStream zipOutputStream) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(fileToAdd)) {
            // The entry takes its size and modification time from the file on disk.
            ArchiveEntry zipEntry = new ZipArchiveEntry(fileToAdd, zipEntryName);
            zipOutputStream.putArchiveEntry(zipEntry);

            byte[] bytes = new byte[1024];
            int length;
            // read returns -1 only at end of stream, and a read of 0 bytes writes nothing.
            while ((length = inputStream.read(bytes)) >= 0) {
                zipOutputStream.write(bytes, 0, length);
            }
            // Each entry must be closed before the next putArchiveEntry.
            zipOutputStream.closeArchiveEntry();
        }
    }

    /**
     * Compress the given source directory into a temporary zip file and
     * return the created file.
     *
     * The implementation walks the directory tree and stores the archive using
     * Apache Commons Compress. The produced ZIP preserves the relative path
     * structure (directory name as the zip entry root).
     *
     * @param sourceDirectory a Path pointing to an existing directory
     * @return a File handle to the created zip file or null on failure
     */
    public static File zipFolder(Path sourceDirectory) {
        if (sourceDirectory == null || !Files.exists(sourceDirectory)) {
            FBLogger.error("Source directory must exist: " + sourceDirectory);
            return null;
        }
        if (!Files.isDirectory(sourceDirectory)) {
            FBLogger.error("Source path must be a directory: " + sourceDirectory);
            return null;
        }

        String dirName = sourceDirectory.getFileName().toString();
        Path tempZipFile = null;
        try {
            // A random part is inserted between prefix and suffix, so repeated calls do not
            // collide. This method never deletes the file on success, so the caller owns it.
            tempZipFile = Files.createTempFile("ai-insights-zip-" + dirName, ".zip");
            // The stream is closed before the file is returned, so the finished archive is
            // complete on disk.
            try (ZipArchiveOutputStream zipOutputStream = new ZipArchiveOutputStream(Files.newOutputStream(tempZipFile))) {
                zipFolderRecursive(sourceDirectory.toFile(), dirName, zipOutputStream);
            }
            FBLogger.info("Created temp zip file: " + tempZipFile);
            return tempZipFile.toFile();
        } catch (IOException e) {
            FBLogger.error("Failed to zip folder: " + sourceDirectory, e);
            if (tempZipFile != null) {
                // A partly written archive is removed so that a failure leaves no file behind.
                try { Files.deleteIfExists(tempZipFile); } catch (IOException ex) { FBLogger.error("Failed to delete temp zip file after error: " + tempZipFile, ex); }
            }
            return null;
        }
    }
}
