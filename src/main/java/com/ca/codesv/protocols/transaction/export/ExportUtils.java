package com.ca.codesv.protocols.transaction.export;

import com.ca.codesv.protocols.transaction.TransactionException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers for exporting DSLs as stub files.
 */
public class ExportUtils {
    private static final Logger logger = LoggerFactory.getLogger(ExportUtils.class);

    /**
     * Joins the parts into one path with no doubled separator.
     * @param parts - the parts of the path
     * @return the joined path
     */
    public static String combinePaths(String... parts) {
        // Needs at least one part, or parts[0] throws. Paths.get collapses repeated separators.
        // For example, ("stubs/", "/a.json") gives "stubs/a.json" on Unix.
        return Paths.get(parts[0], Arrays.copyOfRange(parts, 1, parts.length)).toString();
    }

    /**
     * Makes the folder and its parents when missing.
     * @param path - the folder
     * @param clean - whether the files already in the folder are deleted
     * @return the folder's path
     */
    public static String createStubDirectory(String path, boolean clean) {
        File directory = new File(path);
        if (clean && directory.isDirectory()) {
            // Only plain files directly inside the folder are deleted; subfolders and their
            // contents stay.
            for (File file : directory.listFiles(File::isFile)) {
                file.delete();
            }
        }
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists. A plain file at the path ends in the exception.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new TransactionException("Failed to create stub directory " + path);
        }
        return directory.getPath();
    }

    /**
     * Deletes the files in the folder whose text is the DSL.
     * @param folder - the folder of the stubs
     * @param dsl - the DSL text
     */
    public static void deleteDuplicateStubs(String folder, String dsl) {
        // The folder must exist and be readable, because listFiles returns null otherwise.
        for (File file : new File(folder).listFiles(File::isFile)) {
            try {
                // The whole file is compared as UTF-8 text with exact equality. A stub that
                // differs only in whitespace or line endings stays.
                if (new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).equals(dsl)) {
                    logger.debug("Deleting stub {} with the same dsl", file);
                    Files.delete(file.toPath());
                }
            } catch (IOException e) {
                // The first failure stops the loop, and the files after it are left unchecked.
                throw new TransactionException("Failed to delete duplicate stub " + file, e);
            }
        }
    }
}
