/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayerView of the YouTube Android Player API, whose
 * player needs the YouTube service, which can't be had here. initialize reports success to the listener at once
 * with a player that, when given a video to cue, shows that video's id in the view.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private TextView cued;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        cued = new TextView(context);
        cued.setTextColor(Color.WHITE);
        cued.setGravity(Gravity.CENTER);
        addView(cued, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void cueVideo(String videoId) {
                cued.setText(videoId);
            }
        }, false);
    }
}
