/*
 * Overlay that stays GONE until flicker is called. It then shows itself, can play the alarm sound
 * once, and flashes with a repeated Flash animation before hiding again. Every constructor calls
 * hide, so the overlay is never visible on creation.
 */
package com.nortanix.nortanix.costumViews;

import android.animation.Animator;
import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.sound.SoundPlayer;
import com.nortanix.nortanix.listeners.SimpleAnimatorListener;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class FlickeringBackgroundView extends FrameLayout {
    public FlickeringBackgroundView(@NonNull Context context) {
        super(context);
        hide();
    }

    public FlickeringBackgroundView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        hide();
    }

    public FlickeringBackgroundView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hide();
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * synchronized only stops two threads from running flicker at the same time on one instance.
     * Each call still starts its own animation.
     */
    public synchronized void flicker(boolean withSound) {
        setVisibility(VISIBLE);

        if (withSound) {
            // Each call creates a new MediaPlayer, and its completion listener releases it once
            // playback ends.
            MediaPlayer mediaPlayer = MediaPlayer.create(App.getInstance(), SoundPlayer.SoundType.ALARM.resId);
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        }

        // Each Flash cycle lasts 1000 ms and the animation repeats 30 times, so the overlay
        // flashes for at least 30 seconds. After that, the end listener sets it back to GONE.
        YoYo.with(Techniques.Flash)
                .duration(1000)
                .repeat(30)
                .withListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        FlickeringBackgroundView.this.setVisibility(GONE);
                    }
                })
                .playOn(this);
    }
}
