package com.velnenor.podcast.device;

import com.velnenor.podcast.Logger;

/**
 * Util class for platform API availability.
 */
public class PlatformApi {

    private static final String CLASS_STORAGE_MANAGER = "android.os.storage.StorageManager";
    private static final String METHOD_GET_VOLUME_TYPE = "getVolumeType";

    /**
     * Checks StorageManager can be used or not.
     *
     * @return true if getVolumeType is available on this platform
     */
    public static boolean isGetVolumeTypeSupport() {
        // Probes StorageManager.getVolumeType(String) by reflection. FileUtils uses the result to
        // choose how storage roots are found.
        return isMethodSupport(CLASS_STORAGE_MANAGER, METHOD_GET_VOLUME_TYPE, String.class);
    }

    // Checks by reflection whether the class has the method.
    private static boolean isMethodSupport(String className, String methodName,
            Class<?> paramClass) {
        boolean ret = true;
        try {
            Class<?> clazz = Class.forName(className);
            clazz.getMethod(methodName, paramClass);
        } catch (Exception e) {
            Logger.d("Api " + className + " or method is not available");
            ret = false;
        }
        return ret;
    }
}
