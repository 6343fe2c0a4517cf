package com.velnenor.picnic.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes URIs into cache keys. A key is 40 hex digits, so it is safe in a file name.
 */
public class UriHash {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private UriHash() {
    }

    public static String hash(String uri) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(uri.getBytes(StandardCharsets.UTF_8));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                out[2 * i] = HEX[(digest[i] >> 4) & 0xf];
                out[2 * i + 1] = HEX[digest[i] & 0xf];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-1.
            throw new IllegalStateException(e);
        }
    }
}
