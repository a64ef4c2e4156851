/*
 * Prepares a Hadoop home directory under the JVM temp directory, containing bin/winutils.exe
 * copied from the classpath resource /hadoop/winutils.exe, and points the hadoop.home.dir system
 * property at it. The property is set on every call, and the copy happens only when the file is
 * absent.
 */
package com.dranovan.utilities.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class HadoopUtils {

    public static void setupHadoopHome() {
        try {
            // Create temp directory for hadoop
            File tempDir = new File(System.getProperty("java.io.tmpdir"), "hadoop");
            File binDir = new File(tempDir, "bin");
            binDir.mkdirs();

            // Copy winutils.exe from resources to the temp bin directory
            File winutils = new File(binDir, "winutils.exe");
            // An existing winutils.exe from an earlier run is reused as is and is not copied
            // again.
            if (!winutils.exists()) {
                // If the resource is not on the classpath, the stream is null and Files.copy
                // throws NullPointerException, which the IOException handler below does not catch.
                try (InputStream in = HadoopUtils.class.getResourceAsStream("/hadoop/winutils.exe")) {
                    Files.copy(in, winutils.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    winutils.setExecutable(true);
                }
            }

            // Set system property for hadoop.home.dir
            System.setProperty("hadoop.home.dir", tempDir.getAbsolutePath());
            System.out.println("Hadoop home dir set to: " + tempDir.getAbsolutePath());

        } catch (IOException e) {
            // IOException is wrapped unchecked, so callers do not need to declare it.
            throw new RuntimeException("Failed to setup Hadoop home directory", e);
        }
    }
}
