package com.velnenor.picnic.util;

/**
 * Various useful constants.
 */
public interface Constants {
    /**
     * The log tag used for Picnic.
     */
    public static final String LOG_TAG = "PICNIC";

    // Mime types.

    /**
     * The "common" prefix for image mime types.
     */
    public static final String IMAGE = "image/";

    /**
     * The "common" prefix for video mime types.
     */
    public static final String VIDEO = "video/";

    /**
     * The common jpeg mime type.
     */
    public static final String IMAGE_JPEG = IMAGE + "jpeg";

    // URIs.

    /**
     * Protocol prefix for referring to arbitrary files on the local drive.
     */
    public static final String FILE_PROTOCOL_PREFIX = "file://";

    /**
     * Protocol prefix-prefix for referring to an absolute path on the local drive.
     */
    public static final String FILE_PROTOCOL_PREFIX_ABSOLUTE = "file:///";

    /**
     * Protocol prefix for referring to arbitrary content providers.
     */
    public static final String CONTENT_PROTOCOL_PREFIX = "content://";

    /**
     * Protocol prefix for referring to android resources.
     */
    public static final String ANDROID_RESOURCE_PROTOCOL_PREFIX = "android.resource://";

    /**
     * The string used for local file paths.
     */
    public static final String LOCAL_FILE_PREFIX = "/";

    // Uri authorities.

    /**
     * The common http authority.
     */
    public static final String HTTP_AUTHORITY= "http";

    /**
     * The common https authority.
     */
    public static final String HTTPS_AUTHORITY= "https";

    /**
     * Constants for the drm type.
     */

    public static final int DRM_PROTECTION = 1;
    /**
     * DRM_UNKNOWN is distinct from DRM_NO_PROTECTION, so code comparing against these values must
     * handle three states, not two.
     */
    public static final int DRM_NO_PROTECTION= 2;
    public static final int DRM_UNKNOWN = 3;

    // Orientations.
    public static final int ROTATION_AUTO = -1;
    /**
     * These are angles in degrees, all multiples of 90. ROTATION_AUTO is negative, so it can never
     * be mistaken for one of them.
     */
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 90;
    public static final int ROTATION_180 = 180;
    public static final int ROTATION_270 = 270;

}
