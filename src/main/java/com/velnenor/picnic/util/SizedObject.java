package com.velnenor.picnic.util;

/**
 * An object that knows how many bytes it holds.
 */
public interface SizedObject {

    int getSize();
}
