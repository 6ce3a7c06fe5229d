/*
 * Looks up system services on the given Context and casts them to their types; a null lookup
 * result is passed back as null, and the factories turn it into an exception.
 */
package com.nortanix.nortanix.injection;

import android.content.Context;
import android.media.AudioManager;
import android.view.LayoutInflater;

public class ServiceModule {
    public AudioManager provideAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public LayoutInflater provideLayoutInflater(Context context) {
        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
}
