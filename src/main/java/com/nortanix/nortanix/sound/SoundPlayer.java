/*
 * Plays one raw sound resource at a time through a single MediaPlayer held by a lazily created
 * singleton. The value-taking entry point first asks QuietHours whether that value is allowed now,
 * then plays with one repeat. The other entry point plays with 30 repeats. A request arriving
 * while mediaPlayer is non-null is dropped, and the completion listener clears the field after the
 * last repeat, which lets the next request play.
 */
package com.nortanix.nortanix.sound;

import android.media.MediaPlayer;
import android.util.Log;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;

import java.util.Locale;

public class SoundPlayer {
    private static SoundPlayer instance;
    private MediaPlayer mediaPlayer = null;
    private QuietHours quietHours;

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    private SoundPlayer() {
        Log.d("SOUND", "Created! " + System.identityHashCode(this));
        quietHours = new QuietHours();
    }

    public synchronized static void play(SoundType type, float value) {
        // The cast truncates, so a value of 10.9 becomes 10 and passes a limit of 10.
        if (getInstance().quietHours.allowsValue((int) value)) {
            getInstance().play(type, 1);
        }
    }

    public synchronized static void play(SoundType type) {
        getInstance().play(type, 30);
    }

    /**
     * loops counts replays after the first play, so loops 1 plays the sound twice and loops 30
     * plays it 31 times.
     */
    private void play(SoundType type, int loops) {
        if (mediaPlayer != null) {
            Log.d("SOUND", "Ignoring sound , as we are already playing a sound " + System.identityHashCode(this));
            return;
        }
        mediaPlayer = MediaPlayer.create(App.getInstance(), type.resId);
        // Looping is off so that each pass ends in onCompletion, where the repeats are counted.
        mediaPlayer.setLooping(false);
        mediaPlayer.setVolume(1, 1);
        // Replays the sound until it has been repeated the requested number of times
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            int played = 0;
            int total = loops;

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Example with total 1: the first end sees played 0, replays and sets played to 1.
                // The second end sees 1, which is not below 1, so it releases the player.
                if (played < total) {
                    Log.d("SOUND", String.format(Locale.ENGLISH, "Sound ended - %d/%d (%d)", played, total, System.identityHashCode(SoundPlayer.this)));
                    ++played;
                    mp.seekTo(0);
                    mp.start();
                } else {
                    mp.release();
                    // Clearing mediaPlayer is what lets the next play call through the busy check.
                    synchronized (SoundPlayer.this) {
                        Log.d("SOUND", String.format(Locale.ENGLISH, "Sound ended - %d/%d - THE END (%d)", played, total, System.identityHashCode(SoundPlayer.this)));
                        mediaPlayer = null;
                    }
                }
            }
        });
        mediaPlayer.start();
        Log.d("SOUND", "Playing sound ");
    }

    public enum SoundType {
        ALARM(R.raw.alarm_1slow),
        LOW_BATTERY(R.raw.low_battery);

        public int resId;

        SoundType(int resId) {
            this.resId = resId;
        }
    }
}
