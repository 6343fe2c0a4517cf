package com.velnenor.picnic;

import java.io.IOException;
import java.io.InputStream;

/**
 * Recognizes DRM protected sources and opens their decrypted data.
 */
public interface DrmStreamFactory extends DrmRecognizer {

    /**
     * @return a stream of the decrypted source, or null if it cannot be opened.
     */
    InputStream acquireStream(String path) throws IOException;
}
