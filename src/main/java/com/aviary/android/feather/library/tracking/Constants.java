package com.aviary.android.feather.library.tracking;

/**
 * Settings of the tracking library.
 */
final class Constants {

    /**
     * Whether the library writes its errors to the log.
     */
    static final boolean IS_LOGGABLE = false;
}
