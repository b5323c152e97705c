/*
 * Stand-in for com.google.android.youtube.player.YouTubeBaseActivity of the YouTube Android Player API, which
 * needs the YouTube service and is not served by a package registry. A plain Activity: the stand-in player views
 * it hosts keep no state to restore.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
