/*
 * Stand-in for com.google.android.youtube.player.YouTubeInitializationResult of the YouTube Android Player API
 * (not available here): the type of the outcome a failed initialization is handed; initialization never fails here.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
