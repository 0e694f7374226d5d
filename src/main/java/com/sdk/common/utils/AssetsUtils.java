/*
 * Copies files from an assets folder into a folder of the given name under the app's private files
 * directory, encrypting them on the way. Each generic certificate file is split into lines; each
 * line is encrypted through KeyStoreEncrypter's callback and written as a hex line, and a hash of
 * the plaintext lines is saved to preferences. Other files stream through a cipher unless their
 * names are in notEncryptFiles. A file that already exists on disk is skipped, so each name is
 * copied once.
 */
package com.sdk.common.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseKeystoreEncrypter;
import com.torrovik.common.Files;
import com.torrovik.common.utils.ByteUtils;
import com.sdk.common.rkl.HashSum;
import com.sdk.common.rkl.KeyStoreEncrypter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.bouncycastle.crypto.io.CipherOutputStream;

public class AssetsUtils {

    //files that should not be encrypted, used while copying files from asset to terminal
    public static ArrayList<String> notEncryptFiles = AbstractTerminal.getNotEncryptFiles(AbstractTerminal.getNoEncFle_app());

    /**
     * Assets folder "cert" goes to files/rkl. Returns false if listing the folder, creating the
     * target folder or copying any file fails.
     */
    public static boolean copyCertsToTerminal(Context context) {
        return copyFilesToTerminal(context, "cert", "rkl");
    }


    /**
     * Copies assets folder "conffiles" into files/conffiles; the boolean result of the copy is not
     * passed back.
     */
    public static void copyConfFilesToTerminal(Context context) {

        copyFilesToTerminal(context, "conffiles", "conffiles");

    }

    /**
     * Stops at the first file that fails and returns false, leaving any files copied before it in
     * place. The failed file is deleted, so a later call tries it again.
     */
    private static boolean copyFilesToTerminal(Context context, String fromAssetsDirName, String dirTerminalName) {
        AssetManager am = context.getAssets();
        String[] assets;
        try {
            assets = am.list(fromAssetsDirName);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // mkdir creates only this one folder directly under the files directory.
        File dir = new File(context.getFilesDir(), dirTerminalName);
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                return false;
            }
        }

        for (String asset : assets) {
            File f = new File(dir, asset);
            // A file that already exists is left as it is, even if the asset has changed.
            if (!f.exists()) {
                InputStream is = null;
                OutputStream os = null;
                try {
                    is = am.open(fromAssetsDirName + "/" + asset);
                    os = new FileOutputStream(f);

                    // The target file name is mapped to a Files.Name. Only the three generic
                    // certificate names take the line-by-line encryption path.
                    if (isGenericCert(Files.Name.lookupByFileName(f.getName()))) {
                        String[] lines = readCertificateByLines(is);
                        // A one-element array lets the anonymous callback advance the line index;
                        // a plain local int cannot be changed from inside it.
                        int[] i = {0};

                        try {
                            OutputStream finalOs = os;
                            // Each line is encrypted separately and written as one hex line. A
                            // failure in encryption fails the copy of this file.
                            KeyStoreEncrypter.getInstance().encrypt(new BaseKeystoreEncrypter.DataCallback() {
                                @Override
                                public byte[] dataForPrepare() throws IOException {
                                    // Hands out the next line's bytes in the platform default
                                    // charset, then moves the index on.
                                    byte[] res = lines[i[0]].getBytes();
                                    i[0]++;

                                    return res;
                                }

                                @Override
                                public boolean cancelled() {
                                    // Reports the end once the index has passed the last line.
                                    return i[0] >= lines.length;
                                }

                                @Override
                                public void preparedData(byte[] encrypted) {
                                    try {
                                        // An IOException from these writes is printed and not
                                        // rethrown, so it neither stops the encryption nor fails
                                        // the copy.
                                        String s = ByteUtils.bytesToHexString(encrypted);

                                        finalOs.write(s.getBytes());
                                        finalOs.write('\n');

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }


                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Rethrown as an IOException so the outer handler deletes the partial
                            // file and returns false.
                            throw new IOException(e);
                        }

                        // Runs only if encryption did not throw. The hash is taken over the plaintext
                        // lines, not over the encrypted file.
                        saveGenericCertHashSum(context, f.getName(), lines);

                    } else {
                        copyFile(is, os, f.getName());
                    }

                    os.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    f.delete();
                    return false;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (os != null) {
                        try {
                            os.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return true;
    }

    private static void saveGenericCertHashSum(Context context, String fileName, String[] lines) {
        // Joins the lines back with a newline after each one. For example, "a\nb" and "a\nb\n"
        // both split into ["a","b"], and both hash as "a\nb\n".
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line);
            sb.append("\n");
        }

        HashSum.Key key;
        // The hash key is chosen by a substring of the file name; a name that matches none of the
        // three is not hashed.
        if (fileName.contains("generic_root_cert")) {
            key = HashSum.Key.ROOT_GENERIC_CERT;
        } else if (fileName.contains("generic_cad_cert")) {
            key = HashSum.Key.CAD_GENERIC_CERT;
        } else if (fileName.contains("generic_term_cert")) {
            key = HashSum.Key.TERM_GENERIC_CERT;
        } else {
            return;
        }

        HashSum.Preferences.save(context, key, HashSum.calculate(sb.toString()));

    }


    /**
     * Splits the stream on '\n', reading and decoding one byte at a time with the default charset,
     * so only single-byte text decodes as written. A run of newlines counts as one break, so blank
     * lines disappear. A '\r' stays in the line text, and a trailing newline adds no empty entry.
     * For example, "a\n\nb\n" gives ["a","b"], and an empty stream gives [""], so the result
     * always has at least one element.
     */
    public static String[] readCertificateByLines(InputStream is) throws IOException {
        boolean endOfLineStart = false;
        byte[] b = new byte[1];
        ArrayList<String> res = new ArrayList<>();
        StringBuffer lines = new StringBuffer();
        while (is.read(b) != -1) {
            String read = new String(b);
            if (read.equals("\n")) {
                endOfLineStart = true;
                continue;
            }
            if (endOfLineStart) {
                res.add(lines.toString());
                lines = new StringBuffer();
                endOfLineStart = false;
            }
            lines.append(read);


        }
        res.add(lines.toString());


        return res.toArray(new String[]{});
    }


    /**
     * True only for the three generic certificate names; null gives false.
     */
    public static boolean isGenericCert(Files.Name name) {
        return name == Files.Name.GENERIC_CERT_FILE_ROOT
                || name == Files.Name.GENERIC_CERT_FILE_CAD
                || name == Files.Name.GENERIC_CERT_FILE_TERM;

    }

    /**
     * True only for the three device certificate names; null gives false.
     */
    public static boolean isDeviceCert(Files.Name name) {
        return name == Files.Name.CERT_FILE_ROOT
                || name == Files.Name.CERT_FILE_CAD
                || name == Files.Name.CERT_FILE_TERM;
    }

    /**
     * Streams the data in 64 KiB chunks. Files named in notEncryptFiles are written to os
     * unchanged. Any other file goes through a CipherOutputStream over os that uses
     * KeyStoreEncrypter's cipher, and closing that stream finishes the cipher output.
     */
    private static void copyFile(InputStream is, OutputStream os, String fileName) throws
            IOException {
        byte buffer[] = new byte[1024 * 64];
        int read;
        CipherOutputStream cipherOutputStream = null;

        try {
            // If the cipher cannot be built, the copy fails with an IOException.
            if (!notEncryptFiles.contains(fileName)) {
                cipherOutputStream = new CipherOutputStream(os, KeyStoreEncrypter.getInstance().encryptCipher());
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }

        while ((read = is.read(buffer)) != -1) {
            if (notEncryptFiles.contains(fileName)) {
                os.write(buffer, 0, read);
            } else {
                if (cipherOutputStream != null) {
                    try {
                        // A failed chunk write is printed, and the loop goes on with the next
                        // chunk.
                        cipherOutputStream.write(buffer, 0, read);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (cipherOutputStream != null) {
            try {
                cipherOutputStream.flush();
                cipherOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
