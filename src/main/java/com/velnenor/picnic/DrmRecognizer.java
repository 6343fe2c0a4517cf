package com.velnenor.picnic;

/**
 * Recognizes DRM protected sources.
 */
public interface DrmRecognizer {

    boolean isDrm(String path);

    /**
     * @return the MIME type of a DRM protected source, or null if unknown.
     */
    String getMimeType(String path);
}
