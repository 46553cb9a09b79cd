/*
 * Reads a whole file at a filesystem path into one UTF-8 string, turning I/O failures into an
 * UncheckedIOException with the path in its message.
 */
package com.drarenor.athenai.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FilesUtils {

    /**
     * The whole file as UTF-8 text.
     */
    public static String loadContent(String path) {
        try {
            // A relative path resolves against the working directory, and the whole file is held
            // in memory.
            return Files.readString(Path.of(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + path, e);
        }
    }
}
