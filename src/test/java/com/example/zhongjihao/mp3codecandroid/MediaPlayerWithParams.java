/*
 * Robolectric shadow, installed per test through @Config, that stores the value set through
 * MediaPlayer's playback-params setter and returns it from the getter.
 */
package com.example.zhongjihao.mp3codecandroid;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part under Robolectric: a MediaPlayer that keeps its PlaybackParams, as a device's does. */
@Implements(MediaPlayer.class)
public class MediaPlayerWithParams extends ShadowMediaPlayer {
    /**
     * Starts as default params, so a get before any set returns non-null.
     */
    private PlaybackParams params = new PlaybackParams();

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }
}
