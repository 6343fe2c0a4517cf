package com.velnenor.podcast.device;

import android.content.Context;

import com.velnenor.podcast.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that provide storage information, such as state, size and type.
 */
public class StorageUtil {
    /**
     * Starts empty and is replaced by the volume list on the first access through
     * initializeIfNeeded.
     */
    private List<Storage> mStorageList = new ArrayList<Storage>();
    private final Context mContext;

    /**
     * Constructor.
     *
     * @param context the context.
     */
    public StorageUtil(final Context context) {
        // Fails fast, because every lookup needs the context to query storage volumes.
        if (context == null) {
            throw new IllegalArgumentException("args cannot be null");
        }
        mContext = context;
    }

    /**
     * Get a list of supported storages.
     *
     * @return storage list, which could contain information such as if mounted, type, total size etc.
     * Result is empty if no storage found.
     */
    public synchronized List<Storage> getSupportedStorageList() {
        initializeIfNeeded(mContext);
        // Returns the cached list object itself, not a copy. Changes made by the caller change
        // what later lookups see.
        return mStorageList;
    }

    /**
     * Get a storage of specified storage type.
     *
     * @param storageType the target storage type.
     * @return the storage which has a specified storage type.
     * Result is null if there is no storage which has a specified type.
     */
    public synchronized Storage getStorage(final Storage.StorageType storageType) {
        initializeIfNeeded(mContext);
        Storage storage = null;
        // The first storage with a matching type wins when several share a type. Asking for
        // UNKNOWN matches storages whose type could not be determined.
        for (int i = 0; i < mStorageList.size(); i++) {
            if (storageType == mStorageList.get(i).getStorageType()) {
                storage = mStorageList.get(i);
                break;
            }
        }
        return storage;
    }

    /**
     * Get a storage type which specified storage path has.
     *
     * @param storagePath the target storage path.
     * @return the storage type which specified storage path has.
     * If there is no specified storage path, return StorageType.UNKNOWN.
     */
    public synchronized Storage.StorageType getStorageType(final String storagePath) {
        // A null path is rejected before any volume query. Matching uses exact string equality, so
        // a trailing slash will not match.
        if (storagePath == null) {
            throw new IllegalArgumentException("storagePath cannot be null");
        }
        initializeIfNeeded(mContext);
        Storage.StorageType type = Storage.StorageType.UNKNOWN;
        for (int i = 0; i < mStorageList.size(); i++) {
            if (storagePath.equals(mStorageList.get(i).getStoragePath())) {
                type = mStorageList.get(i).getStorageType();
                break;
            }
        }
        return type;
    }

    private void initializeIfNeeded(final Context context) {
        // An empty list counts as not loaded, so a device with no valid volumes is queried again
        // on every call. Once the list is non-empty it is never refreshed, so volumes mounted
        // later do not appear.
        if (mStorageList.isEmpty()) {
            StorageManagerWrapper wrapper = new StorageManagerWrapper(context);
            mStorageList = wrapper.getVolumeList();
        }
    }

    /**
     * Dump status of all storage devices.
     * @param context the context.
     */
    private void dumpAll(final Context context) {
        // Holds the same monitor as the synchronized accessors, so the list is not replaced during
        // iteration. Each state and size call probes the file system while the lock is held.
        synchronized(StorageUtil.this) {
            for (Storage storage : mStorageList) {
                Logger.d("----------------------------------------");
                Logger.d("StoragePath : " + storage.getStoragePath());
                Logger.d("StorageDescription : " + storage.getStorageDescription());
                Logger.d("StorageState : " + storage.getStorageState());
                Logger.d("StorageType : " + storage.getStorageType());
                Logger.d("isPrimary : " + storage.isPrimary());
                Logger.d("isRemovable : " + storage.isRemovable());
                Logger.d("TotalStorageSize : " + storage.getTotalStorageSize());
                Logger.d("AvailableStorageSize : " + storage.getAvailableStorageSize());
                Logger.d("----------------------------------------");
            }
        }
    }
}
