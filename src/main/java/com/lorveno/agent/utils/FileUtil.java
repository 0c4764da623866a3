package com.lorveno.agent.utils;

import com.lorveno.agent.CommandLineArgs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File Utilities Class
 *
 */
public final class FileUtil {
    private static final String FOLDER = "folder";
    private static final String KEEP_EXISTING = "keep_existing";
    private static final String REPLACE_EXISTING = "replace_existing";
    private static final String RESOURCEUPDATE = "RESOURCEUPDATE";

    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    /**
     * Get file size of the specified file metadata
     * Returns null if it's a folder
     */
    public static Long getFileSize(CommandLineArgs args) {
        // Returns Long rather than long because folders have no size and yield null.
        String filePath = args.getFilePath(args);
        Long fileSize = 0L;
        StopWatch sw = new StopWatch();

        if (!args.isItFolder) {
            try {
                sw.start();
                // Get path of file
                Path path = Paths.get(filePath);

                // get size
                fileSize = Files.size(path);

            } catch (IOException e) {
                log.warn("Failed to get size of resource: " + filePath);
                throw new RuntimeException("Error retrieving file size", e);
            } finally {
                // Guards the stop so the finally block cannot throw on a watch that never started.
                if (sw.isStarted() && !sw.isSuspended()) {
                    sw.stop();
                }
                // Logged on both success and failure.
                log.debug("[Time required to get file size: " + sw.getTime(TimeUnit.MILLISECONDS) + " milliseconds.]");
            }
        } else {
            // If it's a folder, the size is null
            fileSize = null;
        }

        return fileSize;
    }

    /**
     * Get content type of file or folder
     */
    public static String getContentType(CommandLineArgs args) {
        String filePath = args.getFilePath(args);
        File file = new File(filePath);

        // The folder flag is checked before existence, so "folder" is returned even for a path
        // that is not on disk.
        if (args.isItFolder) {
            return FOLDER;
        }

        if (!file.exists()) {
            throw new IllegalArgumentException("Path does not exist: " + filePath);
        }

        // Disallow uploading folders
        if (file.isDirectory()) {
            throw new RuntimeException("Folder Upload Not Supported.");
        }

        if (file.isFile()) {
            // get content type using Apache tika library
            Tika tika = new Tika();
            try {
                return tika.detect(file);
            } catch (IOException e) {
                log.error("Unable to detect content type for file: " + filePath);
                throw new RuntimeException(e);
            }
        }

        // Reached for paths that exist but are neither a regular file nor a directory.
        throw new IllegalArgumentException("Path is not a valid file or folder: " + filePath);
    }

    public static boolean getIsItFolder(CommandLineArgs args) {
        // Extract the file path from parsed arguments
        try {   
            String filePath = args.getFilePath(args);
            File file = new File(filePath);
            // True if either the CLI flag is set or the path is an existing directory. Any
            // failure, including a bad path, becomes a RuntimeException.
            return args.isItFolder || file.isDirectory();
        } catch (Exception e) {
            throw new RuntimeException("Failed to identify if the resource is a folder.", e);
        }
    }

    public static String getFileNameFromPath(CommandLineArgs args) {
        String filePath = args.getFilePath(args);
        Path path = Paths.get(filePath);

        // getFileName is null for a root path such as "/", which has no name element.
        if (path.getFileName() != null) {
            return path.getFileName().toString();
        } else {
            throw new IllegalArgumentException("File name could not be determined from path: " + filePath);
        }
    }

    /**
     * Handles updateType logic; always returns "RESOURCEUPDATE"
     *
     * @param args CommandLineArgs instance from JCommander
     * @return updateType string
     */
    public static String handleUpdateType(CommandLineArgs args) {
        // Ignores args; every add and complete-upload request uses RESOURCEUPDATE.
        return RESOURCEUPDATE;
    }

    /**
     * Handles version flag logic
     * 
     * If versionFlag is set in CLI args, return REPLACE_EXISTING
     * Otherwise default to KEEP_EXISTING
     *
     * @param args CommandLineArgs instance from JCommander
     * @return versionFlag string
     */
    public static String handleVersionFlag(CommandLineArgs args) {
        // Without the version flag, existing versions are kept.
        if (args.versionFlag) {
            return REPLACE_EXISTING;
        }
        return KEEP_EXISTING;
    }
}
