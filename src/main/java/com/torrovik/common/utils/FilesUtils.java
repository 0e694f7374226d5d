/*
 * Keeps the app's files in named folders under its private files dir. Every path goes through
 * getDir, which creates the folder on each call, so callers never have to create folders
 * themselves. The Files.Name overloads just pass on name.fileName(). Failures are reported in
 * different ways: getFile, getFileReader and getFileWriter return null, readBytesFromFile returns
 * an empty array, delete and unzip return false, and copy, moveFile, saveFile and readFile throw
 * IOException.
 */
package com.torrovik.common.utils;

import android.content.Context;

import com.torrovik.common.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files of the app, in folders under its files dir: "" (the files dir itself), "conffiles" (the
 * configuration files the server sends) and "rkl" (keys and certificates). Files.Name gives the
 * names the files are stored under.
 */
public class FilesUtils
{
    private static final String CONFFILES_DIR = "conffiles";
    private static final String RKL_DIR = "rkl";

    public static File getConffilesDir(Context context)
    {
        return getDir(context, CONFFILES_DIR);
    }

    public static File getRklDir(Context context)
    {
        return getDir(context, RKL_DIR);
    }

    /**
     * An empty dirName gives the files dir itself. The result of mkdirs is not checked, since it
     * returns false for a folder that already exists.
     */
    private static File getDir(Context context, String dirName)
    {
        File dir = dirName.isEmpty() ? context.getFilesDir() : new File(context.getFilesDir(), dirName);
        dir.mkdirs();
        return dir;
    }

    /**
     * The file, or null when it does not exist.
     */
    public static File getFile(Context context, String dirName, String fileName)
    {
        // Since getDir runs first, asking for a file in a missing folder creates the folder even
        // when null is returned.
        File file = new File(getDir(context, dirName), fileName);
        return file.exists() ? file : null;
    }

    public static File getFile(Context context, String dirName, Files.Name name)
    {
        return getFile(context, dirName, name.fileName());
    }

    /**
     * Deletes the file, or the folder with all it holds; true when nothing is left of it.
     */
    public static boolean deleteFile(Context context, String dirName, String fileName)
    {
        return delete(new File(getDir(context, dirName), fileName));
    }

    public static boolean deleteFile(Context context, String dirName, Files.Name name)
    {
        return deleteFile(context, dirName, name.fileName());
    }

    /**
     * listFiles returns null for a plain file or a missing path, which is where the recursion
     * stops. Children are deleted first because File.delete removes only empty folders.
     */
    private static boolean delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
                delete(child);
        }
        // The exists check makes deleting something already absent count as success.
        return file.delete() || !file.exists();
    }

    /**
     * The old and new names are resolved in the same folder; returns renameTo's result, false when
     * the rename fails.
     */
    public static boolean renameFile(Context context, String dirName, String fromName, String toName)
    {
        File dir = getDir(context, dirName);
        return new File(dir, fromName).renameTo(new File(dir, toName));
    }

    /**
     * Moves the file into the folder, copying it when a rename cannot cross file systems; returns
     * the file at its new place.
     */
    public static File moveFile(File file, File dir) throws IOException
    {
        File destination = new File(dir, file.getName());
        // renameTo fails when the target is on another file system. The fallback then copies the
        // bytes and deletes the source.
        if (!file.renameTo(destination))
        {
            copy(file, destination);
            file.delete();
        }
        return destination;
    }

    public static void copy(File source, File destination) throws IOException
    {
        // Try-with-resources closes both streams even when the copy throws. The destination is
        // truncated if it exists.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination))
        {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    public static void saveFile(File file, String content) throws IOException
    {
        // The false flag overwrites the file instead of appending; text is encoded in the platform
        // default charset.
        try (FileWriter writer = new FileWriter(file, false))
        {
            writer.write(content);
        }
    }

    public static byte[] readFile(File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            // The array is sized from the file's length when it is opened, which assumes the file
            // fits in an int.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int read;
            // read may return fewer bytes than asked for, so the loop repeats until the array is
            // full or the stream ends.
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1)
                offset += read;
            return data;
        }
    }

    /**
     * The content of a file in conffiles; empty when it cannot be read.
     */
    public static byte[] readBytesFromFile(Context context, String fileName)
    {
        try
        {
            // Always reads from conffiles, whatever the folder of the caller's other files. A
            // missing file throws FileNotFoundException, an IOException, and so yields the empty
            // array.
            return readFile(new File(getConffilesDir(context), fileName));
        }
        catch (IOException e)
        {
            return new byte[0];
        }
    }

    /**
     * A reader of the file, or null when it cannot be opened.
     */
    public static FileReader getFileReader(Context context, String dirName, String fileName)
    {
        try
        {
            return new FileReader(new File(getDir(context, dirName), fileName));
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
    }

    public static FileReader getFileReader(Context context, String dirName, Files.Name name)
    {
        return getFileReader(context, dirName, name.fileName());
    }

    /**
     * A writer of the file (created when absent), or null when it cannot be opened.
     */
    public static FileWriter getFileWriter(Context context, String dirName, String fileName, boolean append)
    {
        try
        {
            // With append false the file is truncated; with true new text goes at its end.
            return new FileWriter(new File(getDir(context, dirName), fileName), append);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public static FileWriter getFileWriter(Context context, String dirName, Files.Name name, boolean append)
    {
        return getFileWriter(context, dirName, name.fileName(), append);
    }

    /**
     * Unpacks the archive into the folder (under the files dir); false when the archive cannot be
     * read or an entry would land outside the folder.
     */
    public static boolean unzip(Context context, File zipFile, String dirName)
    {
        File dir = getDir(context, dirName);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile)))
        {
            // The separator is appended so that a sibling whose name starts the same way, such as
            // "rkl2" next to "rkl", does not pass the prefix check.
            String dirPath = dir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
            {
                File file = new File(dir, entry.getName());
                // Canonical paths resolve "..", so an entry like "../x" is caught here. Entries
                // already extracted stay on disk when this returns false.
                if (!file.getCanonicalPath().startsWith(dirPath))
                    return false;
                if (entry.isDirectory())
                {
                    file.mkdirs();
                }
                else
                {
                    // Entries may arrive before their folder entry, or with none at all, so the
                    // parent is created for every file.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file))
                    {
                        // ZipInputStream reports end of stream at the end of the current entry, so
                        // this copies one entry only.
                        copy(zip, out);
                    }
                }
            }
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
