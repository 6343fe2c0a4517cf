package com.velnenor.podcast.device;

import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

/**
 * An class that represent a storage of the device
 * <p>Usage:
 * <pre class="prettyprint">
 *     Builder builder = new Builder();
 *     builder.setStoragePath(storagePath);
 *     builder.setDescription(description);
 *     builder.setStorageType(storageType);
 *     builder.setRemovable(isRemovable);
 *     Storage storage = builder.build();
 * </pre></p>
 */
public class Storage implements Parcelable {
    /**
     * Defines available storage states.
     */
    public enum StorageState {
        /**
         * Available. We can read and write to it.
         */
        MOUNTED,
        /**
         * Available. We can read but can't write to it.
         */
        MOUNTED_READ_ONLY,
        /**
         * Not available. We cannot read and write to it.
         */
        UNMOUNTED,
        /**
         * State is unknown.
         * This state is using for the case that cannot decide the state.
         */
        UNKNOWN
    };

    /**
     * Defines available storage types.
     */
    public enum StorageType {
        /** Internal storage. e.g. /storage/sdcard0 */
        INTERNAL(0),
        /** External card storage. e.g. /storage/sdcard1 */
        EXTERNAL_CARD(1),
        /** External USB storage. e.g. /storage/usb0 */
        EXTERNAL_USB(2),
        /** The unknown storage */
        UNKNOWN(4);

        /**
         * These values are not the ordinals: UNKNOWN is 4 while its ordinal is 3, so toInt() and
         * ordinal() give different numbers for it.
         */
        private int mTypeInt;

        StorageType(final int i) {
            mTypeInt = i;
        }

        /**
         * Get the integer value of this storage type.
         * @return the type value.
         */
        public int toInt() {
            return mTypeInt;
        }

        /**
         * Static method that coverts integer type value to StorageType enum.
         * Comparisons is done by the integer value. Return UNKNOWN if no match is found.
         * @param typeInt Integer value of the type.
         * @return The StorageType or UNKNOWN.
         */
        public static StorageType fromInt(final int typeInt) {
            // Any value with no matching constant gives UNKNOWN, for example 3 or -1.
            StorageType ret = StorageType.UNKNOWN;
            for (final StorageType type : StorageType.values()) {
                if (typeInt == type.toInt()) {
                    ret = type;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * A builder to construct a storage.
     */
    public static class Builder {
        private String mStoragePath;
        private String mDescription;
        /**
         * Defaults when a setter is never called: type UNKNOWN, not primary and not removable.
         * Path and description stay null.
         */
        private StorageType mStorageType = StorageType.UNKNOWN;
        private boolean mIsPrimary = false;
        private boolean mIsRemovable = false;

        /**
         * Set the path of the storage e.g. /storage/sdcard0
         *
         * @param storagePath the path of the storage.
         */
        public void setStoragePath(final String storagePath) {
            mStoragePath = storagePath;
            // The primary flag is worked out here, from this path only, when the path is set.
            mIsPrimary = setPrimary(storagePath);
        }

        /**
         * Set the description of the storage.
         *
         * @param description the description of the storage.
         */
        public void setDescription(final String description) {
            mDescription = description;
        }

        /**
         * Set the type of the storage.
         *
         * @param storageType the type of the storage.
         */
        public void setStorageType(final StorageType storageType) {
            mStorageType = storageType;
        }

        /**
         * Set the flag if the storage is removable.
         *
         * @param isRemovable set this is true if the storage is removable.
         */
        public void setRemovable(final boolean isRemovable) {
            mIsRemovable = isRemovable;
        }

        /**
         * Build the result after the configuration.
         * @return the storage which contains information which are set.
         */
        public Storage build() {
            return new Storage(this);
        }

        /**
         * Uses exact string equality. A null mount point is never primary, and neither is
         * "/storage/sdcard0/" (with the trailing slash) when the external storage directory is
         * "/storage/sdcard0".
         */
        private boolean setPrimary(final String mountPoint) {
            boolean ret = false;
            String primaryPath = Environment.getExternalStorageDirectory()
                            .getAbsolutePath();
            if (primaryPath != null && primaryPath.equals(mountPoint)) {
                ret = true;
            }
            return ret;
        }
    }

    private final String mStoragePath;
    private final String mDescription;
    private final StorageType mStorageType;
    private final boolean mIsPrimary;
    private final boolean mIsRemovable;

    /**
     * Copies the builder's current values. Calling setters on the builder later does not change
     * this storage.
     */
    private Storage(final Builder builder) {
        mStoragePath = builder.mStoragePath;
        mDescription = builder.mDescription;
        mStorageType = builder.mStorageType;
        mIsPrimary = builder.mIsPrimary;
        mIsRemovable = builder.mIsRemovable;
    }

    /**
     * Get the path of the storage.
     *
     * @return the path of the storage e.g. /storage/sdcard0
     */
    public String getStoragePath() {
        return mStoragePath;
    }

    /**
     * Get the state of the storage.
     *
     * @return the state of the storage
     */
    public StorageState getStorageState() {
        // Non-removable storage is always reported MOUNTED without touching the file system.
        // Removable storage is probed on every call, so the result can change between calls.
        StorageState state = StorageState.UNKNOWN;

        if (mIsRemovable) {
            File directory = new File(mStoragePath);
            boolean bReadable = directory.canRead();
            boolean bWritable = directory.canWrite();

            if (bReadable && bWritable) {
                state = StorageState.MOUNTED;
            } else if (bReadable && !bWritable) {
                state = StorageState.MOUNTED_READ_ONLY;
            } else {
                // This covers a directory that cannot be read, even if it can be written.
                state = StorageState.UNMOUNTED;
            }
        } else {
            state = StorageState.MOUNTED;
        }

        return state;
    }

    /**
     * Get the total size of the storage.
     *
     * @return the total size of the storage. returns zero if cannot get the storage size.
     */
    public long getTotalStorageSize() {
        long totalSize = 0;
        // The state is checked first so StatFs is only built on a readable path. An UNMOUNTED
        // storage reports 0.
        if ((StorageState.MOUNTED == getStorageState())
                        || (StorageState.MOUNTED_READ_ONLY == getStorageState())) {

            StatFs statFs = new StatFs(mStoragePath);
            // getTotalBytes() needs API 18. Before that, both factors are longs, so the product
            // does not overflow int: 4096 × 3,906,250 blocks = 16,000,000,000 bytes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                totalSize = statFs.getTotalBytes();
            } else {
                long blockSize = statFs.getBlockSize();
                long totalBlocks = statFs.getBlockCount();
                totalSize = totalBlocks * blockSize;
            }
        }
        return totalSize;
    }

    /**
     * Get the current available size of the storage.
     *
     * @return the available size of the storage. returns zero if cannot get the storage size.
     */
    public long getAvailableStorageSize() {
        long availableSize = 0;
        if ((StorageState.MOUNTED == getStorageState())
                        || (StorageState.MOUNTED_READ_ONLY == getStorageState())) {

            StatFs statFs = new StatFs(mStoragePath);
            // Same version split as for the total size. Available blocks × block size, computed in
            // long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableSize = statFs.getAvailableBytes();
            } else {
                long blockSize = statFs.getBlockSize();
                long availableBlocks = statFs.getAvailableBlocks();
                availableSize = availableBlocks * blockSize;
            }
        }
        return availableSize;
    }

    /**
     * Get the type of the storage.
     *
     * @return the type of the storage e.g. Internal/External card/External usb
     */
    public StorageType getStorageType() {
        return mStorageType;
    }

    /**
     * Get the label of this storage. This label is formal one of Android device.
     * (e.g. "SD card", "phone storage", "USB drive")
     * And this value is same as StorageVolume.getDescription().
     *
     * @return the label of this storage.
     */
    public String getStorageDescription() {
        return mDescription;
    }

    /**
     * Get the flag if the storage is removable.
     *
     * @return true if the storage is removable. this represents external storage type.
     */
    public boolean isRemovable() {
        return mIsRemovable;
    }

    /**
     * Get the flag if the storage is primary storage.
     *
     * A storage which is mounted on the external storage directory path is the primary.
     *
     * @return true if the storage is for the primary storage.
     */
    public boolean isPrimary() {
        return mIsPrimary;
    }

    boolean isValid() {
        // A null or empty path makes the storage invalid.
        return !TextUtils.isEmpty(mStoragePath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order is path, type, description, primary, removable. The Parcel constructor
        // must read in this same order.
        dest.writeString(mStoragePath);
        dest.writeInt(mStorageType.ordinal());
        dest.writeString(mDescription);
        // Booleans are written as 1 or 0. The reader treats any non-zero value as true.
        dest.writeInt(mIsPrimary ? 1 : 0);
        dest.writeInt(mIsRemovable ? 1 : 0);
    }

    public static final Parcelable.Creator<Storage> CREATOR = new Parcelable.Creator<Storage>() {
        public Storage createFromParcel(final Parcel parcel) {
            return new Storage(parcel);
        }

        public Storage[] newArray(final int size) {
            return new Storage[size];
        }
    };

    private Storage(final Parcel in) {
        mStoragePath = in.readString();
        // The int is turned back into a type with fromInt, so a value with no match becomes
        // UNKNOWN.
        mStorageType = StorageType.fromInt(in.readInt());
        mDescription = in.readString();
        mIsPrimary = (in.readInt() == 0) ? false : true;
        mIsRemovable = (in.readInt() == 0) ? false : true;
    }
}
