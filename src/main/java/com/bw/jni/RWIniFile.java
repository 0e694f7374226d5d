/*
 * Reads and writes the parameter files as lines of text. AddItemToFile appends one record,
 * clearInfoForFile and createFile truncate the file, and getFileData returns its trimmed lines.
 * All writes go through one helper that opens, writes and closes the file on each call.
 */
package com.bw.jni;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * The kernel's parameter files: plain text, one record a line (the hex text of a built record).
 * I/O errors are printed and leave the file as far as it got.
 */
public class RWIniFile {

    public static boolean FileIsExit(String path) {
        // True only for an existing regular file; a folder of that name gives false.
        return new File(path).isFile();
    }

    /** Creates the file, and its folder, empty. */
    public static void createFile(String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        // Opening with append set to false creates the file, or empties it when it already exists.
        write(path, false, null);
    }

    /** Every non-empty line of the file; an empty list when it can't be read. */
    public static List<String> getFileData(String path) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank and whitespace-only lines are dropped and surrounding spaces are removed,
                // so such lines never reach a record parser.
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /** Empties the file. */
    public static void clearInfoForFile(String path) {
        write(path, false, null);
    }

    /** Appends item as one line. */
    public static void AddItemToFile(String item, String path) {
        write(path, true, item);
    }

    private static void write(String path, boolean append, String line) {
        try (Writer writer = new FileWriter(path, append)) {
            // A null line writes nothing, which is how clear and create leave the file empty.
            if (line != null) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
