package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Details information for files checking.
 */
@SuppressWarnings("ALL")
public class CheckFilesCommandDetails extends BaseCommandDetails {
    /**
     * A null FILES list stays null in copies rather than becoming an empty list.
     */
    @SerializedName("FILES")
    @Expose
    private List<File> files;

    /**
     * <p>Make full copy of source object and creates new with no link on source.</p>
     *
     * @param source Copy source object.
     */
    public CheckFilesCommandDetails(CheckFilesCommandDetails source) {
        super(source);

        // The list is rebuilt and each File is copied, so changes to the copy's list leave the
        // source's list untouched.
        if(source.files != null) {
            this.files = new ArrayList<>();

            for(File item : source.files) {
                // File is an inner class, so new File(item) here is bound to this new details
                // object, not to the source.
                this.files.add(new File(item));
            }
        }
    }

    /**
     * Array of file descriptions.
     */
    public List<File> getFiles() {
        return files;
    }

    public BaseCommandDetails copy() {
        return new CheckFilesCommandDetails(this);
    }

    /**
     * Files description that should be checked.
     */
    public class File {
        @SerializedName("FILE_HASH")
        @Expose
        private final String fileHash;

        @SerializedName("FILE_NAME")
        @Expose
        private final String fileName;

        /**
         * Size, hash and name are kept as the strings received. No numeric parsing happens in this
         * class.
         */
        @SerializedName("FILE_SIZE")
        @Expose
        private final String fileSize;

        /**
         * <p>Make full copy of source object and creates new with no link on source.</p>
         *
         * @param source Copy source object.
         */
        public File(File source) {
            this.fileHash = source.fileHash;
            this.fileName = source.fileName;
            this.fileSize = source.fileSize;
        }

        /**
         * File hash for checking.
         */
        public String getFileHash() {
            return fileHash;
        }

        /**
         * File name.
         */
        public String getFileName() {
            return fileName;
        }

        /**
         * File size.
         */
        public String getFileSize() {
            return fileSize;
        }
    }
}
