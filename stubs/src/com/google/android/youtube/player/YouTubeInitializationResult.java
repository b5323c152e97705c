/*
 * Stand-in for com.google.android.youtube.player.YouTubeInitializationResult of the YouTube Android Player API
 * (not available here): the outcome handed to a failed initialization.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING,
    INTERNAL_ERROR
}
