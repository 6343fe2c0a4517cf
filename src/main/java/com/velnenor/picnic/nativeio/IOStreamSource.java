package com.velnenor.picnic.nativeio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the file streams of the caches.
 */
interface IOStreamSource {

    InputStream openRead(String filename) throws IOException;

    OutputStream openWrite(String filename) throws IOException;
}
