/*
 * Holds the permission name string that Podcast.PERMISSION exposes for access to the provider.
 */
package com.velnenor.podcast;

/**
 * Manifest classes.
 */
public final class Manifest {

    /**
     * Permission definitions.
     */
    public static final class permission {
        public static final String PODCAST_ACCESS = "com.velnenor.podcast.permission.PODCAST_ACCESS";
    }

}
