package com.braneno.imobile.imageloader;

/**
 * The pictures the full-screen pager shows.
 */
public final class Constants {

    public static String[] IMAGES;

    private Constants() {
    }
}
