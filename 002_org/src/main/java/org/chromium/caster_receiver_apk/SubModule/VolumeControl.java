/*
 * Exposes the system audio volume to JavaScript through annotated methods. The no-argument
 * variants act on the music stream, and the ByType variants pass an AudioManager stream type
 * straight through. Setters clamp the requested level to the range 0 through the stream's maximum.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.media.AudioManager;

import org.chromium.content.browser.JavascriptInterface;

public class VolumeControl {
    Context mContext;
    AudioManager mAudioManager;

    public VolumeControl(Context ctx) {
        mContext = ctx;
        mAudioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    @JavascriptInterface
    public void setVolume(int volume){
        // Clamps to the range, e.g. with a maximum of 15, 20 becomes 15 and -3 becomes 0. Flags of
        // 0 change the volume without showing the system volume UI.
        if(volume > getMaxVolume()) {
            volume = getMaxVolume();
        }
        if(volume < 0) {
            volume = 0;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    @JavascriptInterface
    public void setVolumeByType(int volume, int type){
        // The type is not checked here; the maximum and the set call both go straight to
        // AudioManager with it.
        if(volume > getMaxVolumeByType(type)) {
            volume = getMaxVolumeByType(type);
        }
        if(volume < 0) {
            volume = 0;
        }
        mAudioManager.setStreamVolume(type, volume, 0);
    }

    @JavascriptInterface
    public int getVolume(){
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @JavascriptInterface
    public int getVolumeByType(int type){
        return mAudioManager.getStreamVolume(type);
    }

    @JavascriptInterface
    public int getMaxVolume(){
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @JavascriptInterface
    public int getMaxVolumeByType(int type){
        return mAudioManager.getStreamMaxVolume(type);
    }
}
