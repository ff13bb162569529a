package com.galtelio.app.stubs;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the audio output behind AudioTrack: Robolectric's AudioTrack, which also takes
 * 16-bit samples (so a static-mode track can be loaded and played) and keeps the tracks that were
 * given data, as the audio system knows its tracks.
 */
@Implements(AudioTrack.class)
public class StubAudioTrack extends ShadowAudioTrack {

    public static final List<AudioTrack> tracks = new ArrayList<>();

    @RealObject private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        synchronized (tracks) { if (!tracks.contains(track)) tracks.add(track); }
        return size;
    }
}
