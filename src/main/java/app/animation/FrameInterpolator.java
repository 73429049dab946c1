package app.animation;

import android.animation.TimeInterpolator;
import android.graphics.drawable.AnimationDrawable;

/**
 * Maps an animation's time to the frame of an AnimationDrawable that should show, so each frame
 * shows for its own duration; reversed, the frames run from the last to the first.
 */
public final class FrameInterpolator implements TimeInterpolator {
    public final int[] frameTimes;
    public final boolean reversed;
    public final int duration;

    public FrameInterpolator(AnimationDrawable drawable, boolean reversed) {
        int count = drawable.getNumberOfFrames();
        this.frameTimes = new int[count];
        this.reversed = reversed;
        int total = 0;
        for (int i = 0; i < count; i++) {
            frameTimes[i] = drawable.getDuration(reversed ? count - 1 - i : i);
            total += frameTimes[i];
        }
        this.duration = total;
    }

    /**
     * Returns the fraction that the animator turns into the step due at this time: step i of n is
     * i / (n - 1), nudged half a step on, since the animator adds the step truncated toward zero to
     * its start index (so forward or reversed alike).
     */
    @Override
    public float getInterpolation(float input) {
        int count = frameTimes.length;
        if (count < 2) return 0f;
        float elapsed = input * duration;
        int step = 0;
        while (step < count - 1 && elapsed >= frameTimes[step]) {
            elapsed -= frameTimes[step];
            step++;
        }
        return Math.min(1f, (step + 0.5f) / (count - 1));
    }
}
