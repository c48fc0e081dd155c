/*
 * Stand-in for the browser engine's MediaPlayerBridge (org.chromium.media, customised Chromium
 * content shell), the engine's media player. Only its status callback type is used; the
 * stand-in's ContentVideoView calls it.
 */
package org.chromium.media;

public class MediaPlayerBridge {
    private MediaPlayerBridge() {
    }

    public interface StatusListener {
        void onPause();

        void onStart();

        void onSeekComplete();
    }
}
