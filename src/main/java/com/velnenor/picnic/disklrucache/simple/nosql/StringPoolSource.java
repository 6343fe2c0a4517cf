/*
 * Reads strings and paths back from a buffer, resolving pool references.
 */
package com.velnenor.picnic.disklrucache.simple.nosql;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface StringPoolSource {

    String readString(ByteBuffer bb) throws IOException;

    String readPath(ByteBuffer bb) throws IOException;
}
