package com.ralsalia.fmradio;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The host's audio HAL: getParameters answers "key=value" for a parameter that was set and ""
 * for one it does not know, as a device's HAL does, where Robolectric answers null.
 */
@Implements(AudioManager.class)
public class AudioHalShadow extends ShadowAudioManager {

    @Implementation
    @Override
    protected String getParameters(String keys) {
        String value = getParameter(keys);
        return value == null ? "" : keys + "=" + value;
    }
}
