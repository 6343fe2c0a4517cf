/*
 * Turns the platform's storage volumes into a list of Storage objects. For each volume it fills a
 * Storage.Builder with path, label and removability, then looks up the volume type by reflection
 * and maps it by enum name onto Storage.StorageType. Only storages whose path is non-empty are
 * kept.
 */
package com.velnenor.podcast.device;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.velnenor.podcast.Logger;

import java.util.ArrayList;
import java.util.List;

/* package */class StorageManagerWrapper {
    /**
     * May be null; getVolumeList then returns an empty list without touching the storage service.
     */
    private final Context mContext;

    public StorageManagerWrapper(final Context context) {
        mContext = context;
    }

    /**
     * Returns a new list on every call, never null. It is empty when the context is null or the
     * volume array is null. setStoragePath also sets the primary flag, by comparing the path with
     * the external storage directory path.
     */
    public List<Storage> getVolumeList() {
        List<Storage> storageList = null;

        if (mContext == null) {
            storageList = new ArrayList<Storage>();
        } else {
            storageList = new ArrayList<Storage>();
            StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume[] volumeList = storageManager.getVolumeList();
            if (volumeList != null) {
                int volumeNum = volumeList.length;
                for (int i = 0; i < volumeNum; i++) {
                    StorageVolume volume = volumeList[i];

                    Storage.Builder builder = new Storage.Builder();
                    builder.setStoragePath(volume.getPath());
                    builder.setDescription(volume.getDescription(mContext));
                    builder.setRemovable(volume.isRemovable());

                    // If the type lookup throws, the storage is still built and kept, with the
                    // builder's default type UNKNOWN. getVolumeType and its StorageType are a vendor
                    // extension, reached by reflection.
                    try {
                        Object type = StorageManager.class.getMethod("getVolumeType", String.class)
                                .invoke(storageManager, volume.getPath());
                        builder.setStorageType(convertHiddenStorageTypeToOriginal((Enum<?>) type));
                    } catch (ReflectiveOperationException e) {
                        Logger.w(this.getClass().getSimpleName() + " Getting mount point failed." + e.getMessage());
                    }

                    Storage storage = builder.build();
                    // isValid rejects a null or empty path, so such volumes are logged and left
                    // out rather than added.
                    if (storage.isValid()) {
                        storageList.add(storage);
                    } else {
                        Logger.w(this.getClass().getSimpleName() + " Cannot get collect storage info");
                    }
                }
            }
        }

        return storageList;
    }

    /**
     * Matches by name because the reflected enum is a different type from Storage.StorageType. For
     * example, a value named EXTERNAL_USB maps to EXTERNAL_USB, while null or any other name gives
     * UNKNOWN.
     */
    private Storage.StorageType convertHiddenStorageTypeToOriginal(
                    final Enum<?> type) {
        Storage.StorageType originalType = Storage.StorageType.UNKNOWN;
        final String name = type == null ? null : type.name();

        if ("INTERNAL".equals(name)) {
            originalType = Storage.StorageType.INTERNAL;
        } else if ("EXTERNAL_CARD".equals(name)) {
            originalType = Storage.StorageType.EXTERNAL_CARD;
        } else if ("EXTERNAL_USB".equals(name)) {
            originalType = Storage.StorageType.EXTERNAL_USB;
        }
        return originalType;
    }
}
