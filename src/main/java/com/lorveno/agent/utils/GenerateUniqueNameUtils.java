package com.lorveno.agent.utils;

import com.lorveno.agent.CommandLineArgs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateUniqueNameUtils {

    protected static final String DOWNLOAD_PATH = "download-path";
    private static final String USER_HOME = "user.home";
    private static final String DOWNLOADS = "Downloads";

    private static final Logger log = LoggerFactory.getLogger(GenerateUniqueNameUtils.class);

    /**
     * Checks if the file being downloaded already exists on system.
     * 
     * <p>
     * If the filename file does not exist on system, returns its path 
     * [Scenario 1]. If it does, attaches an index 
     * value to the filename, starting with ' (1)' [Scenario 2] and 
     * incrementing while the indexed name is already present [Scenario 3].
     * <p>
     * Example:
     * <p>
     * [Scenario 1] filename = 'example_file.txt'
     * <br>
     * Download 'example_file.txt' file.
     * <br>
     * 'example_file.txt' file not on system, saved as 'example_file.txt'.
     * <p>
     * [Scenario 2] filename = 'example_file.txt'
     * <br>
     * Download 'example_file.txt' file.
     * <br>
     * 'example_file.txt' file already exists on system, saved as 'example_file (1).txt'.
     * <p>
     * [Scenario 3] filename = 'example_file.txt'
     * <br>
     * Download 'example_file.txt' file.
     * <br>
     * 'example_file.txt', 'example_file (1).txt' already exist on system, 'example_file (2).txt'. The 
     * program keeps incrementing index until it finds a file that is not already saved on system.
     *
     * @param downloadRescResponse response of download resource API call
     * @param args CommandLineArgs containing download directory path if specified
     *
     * @return a String representing the path of the resource being downloaded, or null on failure.
     */
    public static String checkIfFileExists(String downloadRescResponse, CommandLineArgs args) {
        Objects.requireNonNull(downloadRescResponse, "[ Download response must be non Null value.]");

        try {
            // A missing "filename" key gives null, which makes createUniqueFileNameWithIndex
            // throw; that lands in the catch below like every other failure.
            String filename = ResponseTranslator.extractFilenameToDownload(downloadRescResponse);
            String downloadPath = resolveDownloadDirectory(args);
            return createUniqueFileNameWithIndex(downloadPath, filename);
        } catch (Exception e) {
            log.debug("Failed to retrieve name of resource.", e);
            // Callers get null, not an exception, for any failure, including a filename that
            // escapes the directory.
            return null;
        }
    }

    /**
     * Finds the download directory path in the command-line arguments if specified.
     * If a valid directory is not specified, defaults to the home Downloads folder.
     * If inaccessible, defaults to the current working directory.
     * @param args Command-line arguments passed to the program.
     * @return The resolved download directory's path,
     */
    public static String resolveDownloadDirectory(CommandLineArgs args) {
        // Here the file path argument is read as the target download directory, not as a file.
        if (args.getFilePath(args) != null && !args.getFilePath(args).isEmpty()) {
            Path dir = Paths.get(args.getFilePath(args)).toAbsolutePath();
            // An unusable directory is only logged; the method falls back instead of failing.
            if (Files.exists(dir) && Files.isDirectory(dir) && Files.isWritable(dir)) {
                return dir.toString();
            }
            log.info("Directory to download files in does not exist or is not writable: " + dir);
        }

        String home = System.getProperty(USER_HOME);
        // Fallback order: given directory, then ~/Downloads, then the current working directory
        // (Paths.get("") made absolute).
        Path downloads = Paths.get(home, DOWNLOADS);
        if (Files.exists(downloads) && Files.isDirectory(downloads) && Files.isWritable(downloads)) {
            return downloads.toString();
        }
        return Paths.get("").toAbsolutePath().toString();
    }

    /**
     * Creates a unique file name for the file that's being downloaded by checking if a file with the filename already exists on the system
     * and creates a unique name for the file with index values.
    
    * For example, if file ' example_file.txt' is being downloaded, check if 'example_file.txt' already exists on system
    * and return a unique index value name (' example_file (x).txt' where 'x' represents an index) if it does.

    * @param downloadPath Download directory path (or the current working directory 
    * if not specified) the file is being downloaded in.
    * @param filename String containing filename of file being downloaded.

    * @return the full path with an indexed filename if given filename is already present on system, else the full path with filename.
    *         
    */
    public static String createUniqueFileNameWithIndex(String downloadPath, String filename) {
        Objects.requireNonNull(filename, "[ Filename must be non Null value.]");

        Path fullPath = Paths.get(downloadPath, filename);
        // Checked before any existence test, so a name like "../x" is rejected even if no file is
        // there.
        requireInsideDirectory(downloadPath, fullPath);
        File incomingFile = fullPath.toFile();

        // Return early if filename is unique
        if (!incomingFile.exists()) {
            // Only checks for existence; nothing is created, so the name is not reserved for the
            // caller.
            return fullPath.toString();
        }

        // Split filename into base and extension
        int index = 1;
        // Splits at the last dot: "a.tar.gz" becomes "a.tar (1).gz", "README" becomes "README
        // (1)", and ".bashrc" becomes " (1).bashrc".
        int lastDotIndex = filename.lastIndexOf('.');
        String nameWithoutExt = lastDotIndex == -1 ? filename : filename.substring(0, lastDotIndex);
        String extension = lastDotIndex == -1 ? "" : filename.substring(lastDotIndex);

        // If filename already exists then increment and append the index until a unique name is found
        while (true) {
            String indexedFilename = nameWithoutExt + " (" + index + ")" + extension;
            fullPath = Paths.get(downloadPath, indexedFilename);
            // Rechecked for every indexed name because the composed name is a new path.
            requireInsideDirectory(downloadPath, fullPath);
            incomingFile = fullPath.toFile();
            if (!incomingFile.exists()) {
                return fullPath.toString();
            }
            index++;
        }
    }

    private static void requireInsideDirectory(String downloadPath, Path target) {
        // Both sides are made absolute and normalized, so ".." segments are resolved by name only;
        // symbolic links are not followed.
        Path base = Paths.get(downloadPath).toAbsolutePath().normalize();
        Path resolved = target.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/dl2/x" is not inside "/dl". Equality
        // is rejected so that names like "." cannot point at the directory itself.
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IllegalArgumentException("Filename resolves outside of download directory: " + target);
        }
    }
}
