/*
 * Manages one software-update download at a time. start decides whether to begin, resume, restart
 * or ignore a request by comparing it with the archive already in the conffiles directory and with
 * the recorded file name, hash and size. Downloads run in a Downloader AsyncTask, which sets
 * downloaderState while it works and, on success, hands the archive to checkDownloaded. That check
 * compares the length with the expected size, then the SHA-256 hash, then unzips and requires a
 * non-empty aria.apk, deleting the archive at any failure. Each outcome is stored in status, which
 * callers read through getStatus.
 */
package com.sdk.common;

import android.content.Context;
import android.os.AsyncTask;

import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.messages.aria.commands.UpdateSWCommand.UpdateSWError;
import com.sdk.common.services.StreamingService;
import com.sdk.common.utils.FileChecker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class SoftwareDownloader {
    /**
     * Single shared instance, created lazily by getInstance under downloaderMutex.
     */
    private static SoftwareDownloader instance;
    private final String TAG = this.getClass().getCanonicalName();
    private static final Object downloaderMutex = new Object();
    /**
     * Written by the Downloader on both the UI thread and the background thread; start and
     * continueDownload read it to tell whether a task is running.
     */
    private DownloaderState downloaderState = DownloaderState.DO_NOTHING;

    /**
     * Outcome of the latest request or download, replaced at each step; null until the first call
     * that sets it.
     */
    private UpdateSWError status;
    /**
     * Most recently created task; stopDownloader cancels it only while its status is RUNNING.
     */
    private Downloader downloader;
    /**
     * Together with hash and size, describes the current or last download; isNewFile compares a
     * request against these, and a failed download clears hash so the next request resumes.
     */
    private String file;
    private String hash;
    private long size;

    public static final String updateSWFileName = "aria.apk";

    public static SoftwareDownloader getInstance() {
        // The first check runs without the lock so later calls stay cheap; the second check inside
        // the lock keeps two racing first calls from building two instances.
        SoftwareDownloader localInstance = SoftwareDownloader.instance;
        if (localInstance == null) {
            synchronized(downloaderMutex)
            {
                localInstance = SoftwareDownloader.instance;
                if (localInstance == null)
                {
                    localInstance = new SoftwareDownloader();
                    SoftwareDownloader.instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    public void start(Context context, String file, String hash, long size) {
        Logger.instance().d(TAG, "START");

        // Invalid requests return silently and leave status as it was; a size of zero passes.
        if (file == null || hash == null || size < 0) {
            return;
        }

        Logger.instance().d(TAG, "START file=" + file + " HASH=" + hash + " SIZW=" + size);
        // A null result is treated as "no archive on disk yet".
        File swArchive = FilesUtils.getFile(context, "conffiles", file);
        if (swArchive == null) {

            // file not existed. Start download.
            if (downloaderState != DownloaderState.IN_PROGRESS) {
                startDownload(context, file, hash, size, 0);
            } else {
                // A running task is not interrupted even though no archive under this name exists
                // yet; the caller just sees DOWNLOAD_IN_PROGRESS.
                status = UpdateSWError.DOWNLOAD_IN_PROGRESS;
            }

        } else {
            // file existed. continue download.
            continueDownload(context, swArchive, hash, size);
        }
    }

    private void startDownload(Context context, String file, String hash, long size, long offset) {
        Logger.instance().d(TAG, "START DOWNLOAD " + offset);

        // Cancels any running task first so only one task writes into conffiles.
        stopDownloader();
        this.file = file;
        this.hash = hash;
        this.size = size;
        // Callers see DOWNLOAD_IN_QUEUE until the new task finishes and overwrites it.
        status = UpdateSWError.DOWNLOAD_IN_QUEUE;
        // Offset 0 means a fresh download, so any leftover archive under this name is removed; a
        // non-zero offset keeps the partial file and resumes after its last byte.
        if (offset == 0) {
            FilesUtils.deleteFile(context, "conffiles", file);
        }
        startDownloader(context, offset);
    }

    private void continueDownload(Context context, File swArchive, String hash, long size) {
        Logger.instance().d(TAG, "CONTINUE DOWNLOAD");

        if (downloaderState == DownloaderState.IN_PROGRESS) {
            // Downloading already in progress.
            if (!isNewFile(swArchive, hash, size)) {
                Logger.instance().d(TAG, "IN PROGRESS");
                // if it is a downloading file
                status = UpdateSWError.DOWNLOAD_IN_PROGRESS;
            } else {
                Logger.instance().d(TAG, "NEW FILE WHILE CURRENT DOWNLOADING");
                // if it's a new file, stop the current download and download a new file
                stopDownloader();
                FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
                this.file = swArchive.getName();
                this.hash = hash;
                this.size = size;

                // Reports that the earlier download was dropped; deleting the partial file first
                // makes the new task start from byte 0.
                status = UpdateSWError.ERROR_DOWNLOAD_RESTARTED;
                startDownloader(context, 0);
            }
        } else { // do nothing
            // Here file is the field, not a parameter. Any missing recorded value, as after a
            // failed download sets hash to null, resumes from the bytes already on disk: a
            // 4096-byte partial archive gives offset 4096.
            if (file == null || this.hash == null || this.size == 0) {
                startDownload(context, swArchive.getName(), hash, size, swArchive.length());
            } else {
                // With recorded values and nothing running, a matching request does nothing,
                // because the last download already finished; a different request starts
                // again from zero.
                if (isNewFile(swArchive, hash, size)) {
                    // start to download a new file
                    startDownload(context, swArchive.getName(), hash, size, 0);
                } else {
                    Logger.instance().d(TAG, "DO NOTHING");
                }
            }
        }
    }

    private boolean isNewFile(File swArchive, String hash, long size) {
        // Needs the recorded file and hash to be non-null; a difference in any of name, hash or
        // size counts as a new file.
        return (!file.equals(swArchive.getName())
                || !this.hash.equals(hash)
                || this.size != size);
    }

    private void checkDownloaded(Context context) {
        Logger.instance().d(TAG, "CHECK DOWNLOAD");
        // Called after a successful task; the archive is looked up again by the recorded name.
        File swArchive = FilesUtils.getFile(context, "conffiles", file);

        if (swArchive == null) {
            status = UpdateSWError.ERROR_DOWNLOADED_INCORRECT_FILE;
            FilesUtils.deleteFile(context, "conffiles", file);

        } else {
            Logger.instance().d(TAG, "CHECK SIZE");
            // Example: an expected 1024 bytes against 1000 on disk gives LESS, so the archive is
            // deleted and status marks an incorrect file.
            Size checkedSize = checkSize(swArchive, size);

            switch (checkedSize) {

                case LESS: {
                    Logger.instance().d(TAG, "INVALID FILE");
                    // file is not completely downloaded
                    status = UpdateSWError.ERROR_DOWNLOADED_INCORRECT_FILE;
                    FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
                    break;
                }

                case MORE: {
                    Logger.instance().d(TAG, "INVALID FILE");
                    // The file is downloaded more than it needs
                    status = UpdateSWError.ERROR_DOWNLOADED_INCORRECT_FILE;
                    FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
                    break;
                }

                case EQUALS: {
                    Logger.instance().d(TAG, "CHECK HASH");
                    checkHash(context, swArchive);
                    break;
                }
            }
        }
    }

    private void checkHash(Context context, File swArchive) {
        // measure a file hash
        boolean isHashOk = checkHash(context, swArchive, hash);
        // The hash is checked before unzipping, so an archive with the wrong hash is never
        // unpacked.
        if (isHashOk) {
            // unpack a file
            boolean isUnzipped = FilesUtils.unzip(context,
                    swArchive, "conffiles");
            if (isUnzipped) {
                // Unzipping must produce aria.apk in conffiles; a missing or empty file fails the
                // update even when the hash matched.
                File swFile = FilesUtils.getFile(context, "conffiles", updateSWFileName);
                if (swFile == null || !swFile.exists() || swFile.length() <= 0) {
                    Logger.instance().d(TAG, "INVALID FILE");
                    status = UpdateSWError.ERROR_DOWNLOADED_INCORRECT_FILE;
                    // Only the archive is deleted here, not the unpacked contents.
                    FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
                } else {
                    Logger.instance().d(TAG, "SUCCESS");
                    status = UpdateSWError.SUCCESS;
                }

            } else {
                Logger.instance().d(TAG, "INVALID FILE");
                status = UpdateSWError.ERROR_DOWNLOADED_INCORRECT_FILE;
                FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
            }
        } else {
            Logger.instance().d(TAG, "INVALID FILE");
            // download is a wrong file.
            status = UpdateSWError.ERROR_DOWNLOADED_INCORRECT_HASH;
            FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
        }
    }

    // Overwrites the file with five zero bytes.
    private void brokenApk(File swFile) {
        try {
            FileWriter writer = new FileWriter(swFile, false);
            writer.write(new String(new byte[5]));
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startDownloader(Context context, long offset) {
        // A fresh task is built each time, since an AsyncTask can run only once; the offset
        // becomes params[0].
        downloader = new Downloader(context);
        downloader.execute(offset);
    }

    private void stopDownloader() {
        if (downloader != null && downloader.getStatus() == AsyncTask.Status.RUNNING)
            downloader.cancel(true);
    }

    private class Downloader extends AsyncTask<Long, Void, Boolean> {
        /**
         * Held weakly so a pending or running task does not keep the context from being collected.
         */
        WeakReference<Context> contextRef;

        public Downloader(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override protected void onPreExecute() {
            // Runs on the UI thread before the background work, so the state stays DO_NOTHING
            // while the task is queued.
            downloaderState = DownloaderState.DO_NOTHING;
        }

        @Override protected Boolean doInBackground(Long... params) {
            downloaderState = DownloaderState.IN_PROGRESS;
            Logger.instance().d(TAG, "BEGIN DOWNLOAD PROCESS");

            Context context = contextRef.get();

            File conffiles = new File(context.getFilesDir().getAbsolutePath(), "conffiles");
            // The recorded file name serves as both the source name and the local file name inside
            // conffiles; the lambda lets the transfer stop once cancel is called.
            boolean isDownloaded = StreamingService.INSTANCE.downloadSoftwareSync(file,
                    conffiles.getAbsolutePath(), file, params[0], () -> isCancelled());

            return isDownloaded;
        }

        @Override protected void onPostExecute(Boolean isDownloaded) {
            if (this.isCancelled()) {
                Logger.instance().d(TAG, "DOWNLOAD CANCELLED");
                downloaderState = DownloaderState.DO_NOTHING;
            } else if (!isDownloaded) {
                Logger.instance().d(TAG, "DOWNLOAD ERROR");
                // Clearing hash makes the next start with the same archive resume from its current
                // length instead of doing nothing.
                status = UpdateSWError.ERROR_DOWNLOADED_INCORRECT_FILE;
                hash = null;
                downloaderState = DownloaderState.DO_NOTHING;
            } else {
                // Verification, including the unzip, runs here on the UI thread once the transfer
                // reports success.
                checkDownloaded(contextRef.get());
                downloaderState = DownloaderState.DO_NOTHING;
            }
        }
    }

    public enum DownloaderState {
        IN_PROGRESS,
        DO_NOTHING
    }

    public UpdateSWError getStatus() {
        return status;
    }

    private enum Size {
        EQUALS,
        LESS,
        MORE
    }

    /**
     * Compares the on-disk length with the expected size in bytes; only EQUALS goes on to the hash
     * check.
     */
    private Size checkSize(File swArchive , long size) {
        long swSize = swArchive.length();
        if (swSize < size) {
            return Size.LESS;
        } else if (swSize == size) {
            return Size.EQUALS;
        } else {
            return Size.MORE;
        }
    }

    private boolean checkHash(Context context, File swArchive, String hash) {

        // Computes the SHA-256 of the archive as hex; both sides are lowercased, so the comparison
        // ignores the case of hex letters.
        byte[] calcHash = FileChecker.calcFileHash(context, swArchive.getName(), "SHA-256");
        return ByteUtils.bytesToHexString(calcHash).toLowerCase().equals(hash.toLowerCase());
    }
}
