/*
 * Exposes three project checksum strings as public constants for other code to read.
 */
package com.velnenor.podcast;

/**
 * Compile time constants of SHA keys for projects.
 */
public final class ProjectChecksums {

    /**
     * Each value has three colon-separated fields, and all three constants hold the identical
     * string, so comparing values cannot tell projects apart.
     */
    public static final String SomcPodcast_checksum = "fdf0d60bbedae4e237de1a741b80d24242875c5c:NOBRANCH:L-MR1-KITAKAMI2-150714-1945";
    public static final String GooglePlayServicesAnalyticsRev23_checksum = "fdf0d60bbedae4e237de1a741b80d24242875c5c:NOBRANCH:L-MR1-KITAKAMI2-150714-1945";
    public static final String GooglePlayServicesBaseRev23_checksum = "fdf0d60bbedae4e237de1a741b80d24242875c5c:NOBRANCH:L-MR1-KITAKAMI2-150714-1945";
}
