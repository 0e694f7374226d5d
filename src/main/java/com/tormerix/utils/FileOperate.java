/*
 * Copies app assets to storage and moves folder trees. Both methods report problems by throwing
 * IOException and stop at the first failure.
 */
package com.tormerix.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: asset copies to storage and folder moves.
 */
public class FileOperate {

    /** Copies the asset assetName into dir/fileName (the folder is made when missing). */
    public static void copyFileToSD(Context context, String assetName, String dir, String fileName) throws IOException {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Both streams are closed even when the copy fails. A file already at the target is
        // overwritten, and a failed copy can leave it partly written.
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(new File(folder, fileName))) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /** Moves every file of the folder source into the folder target (made when missing), then removes source. */
    public static void MoveFolder(String source, String target) throws IOException {
        File src = new File(source);
        File dst = new File(target);
        if (!src.isDirectory()) {
            throw new IOException(source + " is not a folder");
        }
        if (!dst.exists() && !dst.mkdirs()) {
            throw new IOException("Cannot create " + target);
        }
        File[] files = src.listFiles();
        if (files != null) {
            for (File f : files) {
                File to = new File(dst, f.getName());
                if (f.isDirectory()) {
                    // Subfolders are moved by recursion, which also removes each one after its
                    // files are moved.
                    MoveFolder(f.getPath(), to.getPath());
                } else if (!f.renameTo(to)) {
                    throw new IOException("Cannot move " + f);
                }
            }
        }
        // The result is not checked. The source stays behind if anything is still in it.
        src.delete();
    }
}
