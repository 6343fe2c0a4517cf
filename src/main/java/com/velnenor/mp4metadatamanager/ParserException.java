package com.velnenor.mp4metadatamanager;

/**
 * Thrown when an MP4 file's boxes can't be parsed.
 */
public class ParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }
}
