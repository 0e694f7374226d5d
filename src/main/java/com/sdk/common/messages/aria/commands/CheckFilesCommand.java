/*
 * Brings the files in the app's conffiles directory into line with the list in the command. Any
 * file whose SHA-1 hash does not match is downloaded under a ".new" name, checked, and swapped in.
 * Each checked name is added to a FileChecker list, which is saved at the end. The reply's error
 * code is "0" only when every file passed or was replaced and the list was saved; only then are
 * the native resources, translations and resource caches reloaded. Otherwise the code is "1", and
 * a null file list returns "1" at once.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AbstractLogic;
import com.sdk.common.TLVParser;
import com.sdk.common.Translator;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.CheckFilesCommandDetails;
import com.sdk.common.messages.terminal.CheckFilesMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.services.StreamingService;
import com.sdk.common.ui.ResourceManager;
import com.sdk.common.ui.resources.ApkResourcesWrapper;
import com.sdk.common.utils.FileChecker;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CheckFilesCommand extends Command<CheckFilesCommandDetails> {
    static {
        System.loadLibrary("ReadCard");
    }

    private native void ReloadResources(Context context);
    /**
     * Created anew in each execute call and used by checkFile, which adds every checked name to
     * the list that is saved later.
     */
    private FileChecker checker;

    public CheckFilesCommand(CheckFilesCommand _command) {
        super(_command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        checker = new FileChecker();
        CheckFilesMessage message = new CheckFilesMessage();
        boolean needDownloadFileQauery = false;

        message.setCommandId(this.details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());

        List<CheckFilesCommandDetails.File> files = this.details.getFiles();
        // A missing file list ends the command early with "1", without saving the name list or
        // reloading anything.
        if (files == null) {
            message.setErrorCode("1");
            AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), false);
            return message;

        } else {
            for (CheckFilesCommandDetails.File file : ((CheckFilesCommandDetails) details).getFiles()) {
                String fileName = file.getFileName();
                // Names that resolve outside conffiles, such as "../x", are neither checked nor
                // recorded, and the reply becomes "1".
                if (!isInsideDir(new File(context.getFilesDir().getAbsolutePath(), "conffiles"), fileName)) {
                    Logger.instance().e(TAG, String.format("Invalid file name %s", fileName));
                    needDownloadFileQauery = true;
                    continue;
                }
                // This overload records the name in the FileChecker list before it compares
                // hashes.
                if (!checkFile(context, file)) {
                    String tmpName;
                    String internalDataPath = context.getFilesDir().getAbsolutePath();
                    File confDir = new File(internalDataPath, "conffiles");

                    // Downloading to a temporary name keeps the current file in place unless the
                    // new copy passes its hash check; any old ".new" file is deleted first.
                    tmpName = fileName + ".new";
                    FilesUtils.deleteFile(context, "conffiles", tmpName);
                    if (StreamingService.INSTANCE.downloadFileSync(fileName, AbstractTerminal.getInstance().getSN(),
                            confDir.getAbsolutePath(), tmpName)) {
                        // Only a verified download is renamed over the old file. On a mismatch the
                        // original stays and the ".new" file is left behind.
                        if (checkFile(context, tmpName, file.getFileHash())) {
                            FilesUtils.deleteFile(context, "conffiles", fileName);
                            FilesUtils.renameFile(context, "conffiles", tmpName, fileName);
                        } else {
                            Logger.instance().d(TAG, "INCORRECT HASH");
                            needDownloadFileQauery = true;
                        }
                    } else {
                        Logger.instance().e(TAG, String.format("Failed to download %s", fileName));
                        needDownloadFileQauery = true;
                    }
                }
                // MAIN.TLV is saved to preferences on every pass that gets past the name check,
                // whether the file matched, was replaced or failed.
                if (fileName.equals("MAIN.TLV"))
                        TLVParser.saveMainTlvToPreferences(context);
            }
        }

        // Failing to save the recorded name list also counts as a failure.
        if (!checker.getFileList().save(context))
            needDownloadFileQauery = true;

        message.setErrorCode(needDownloadFileQauery ? "1" : "0");

        // Reloading happens only after a fully successful check, so a partial update does not
        // trigger it.
        if (!needDownloadFileQauery) {
            ReloadResources(context);

            Translator.getInstance().load(context);

            ResourceManager.getInstance().clear();
            ApkResourcesWrapper.getInstance(context).clear();
        }

        AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), false);

        return message;
    }

    @Override
    public Command copy() {
        return new CheckFilesCommand(this);
    }

    private boolean checkFile(Context context, CheckFilesCommandDetails.File file) {
        String fileName = file.getFileName();

        checker.getFileList().addString(fileName);

        return checkFile(context, fileName, file.getFileHash());
    }

    /**
     * Compares canonical paths, which resolve "..". The trailing separator stops a sibling such as
     * "conffiles2" from counting as inside. Null, empty or unresolvable names return false.
     */
    private static boolean isInsideDir(File dir, String name) {
        if (name == null || name.isEmpty())
            return false;
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return new File(dir, name).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A file that cannot be hashed gives "", which fails against any non-empty expected hash. The
     * comparison is case-sensitive, so the expected hash must use the same letter case as
     * ByteUtils.bytesToHexString.
     */
    private boolean checkFile(Context context, String fileName, String fileHash) {
        byte[] hash = FileChecker.calcFileHash(context, fileName, "SHA-1");
        String fileHashString = hash != null ? ByteUtils.bytesToHexString(hash) : "";

        return fileHashString.equals(fileHash);
    }

    @Override
    public long getDefaultTimeout() {
        return 90000;
    }
}
