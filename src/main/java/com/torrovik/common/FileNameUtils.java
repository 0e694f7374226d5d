/*
 * Returns a file name by delegating to Files.getFileName.
 */
package com.torrovik.common;

public class FileNameUtils {
    public static String getFileName(String fileName) {
        return Files.getFileName(fileName);
    }
}
