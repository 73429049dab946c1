package app.animation;

import android.animation.ObjectAnimator;
import android.graphics.drawable.AnimationDrawable;

/** Plays the frames of an {@link AnimationDrawable} with an {@link ObjectAnimator}. */
public final class FrameAnimator extends Transition {
    public final ObjectAnimator animator;
    public final boolean reversible;

    /**
     * Constructs a FrameAnimator.
     *
     * @param drawable   the AnimationDrawable to animate
     * @param reversed   true to play the frames from the last one to the first one
     * @param reversible the value returned by {@link #canReverse()}
     */
    public FrameAnimator(AnimationDrawable drawable, boolean reversed, boolean reversible) {
        super(0);
        int numFrames = drawable.getNumberOfFrames();
        // With 5 frames, reversed animates currentIndex from 4 down to 0; otherwise it goes from 0
        // to 4.
        int startIndex = reversed ? numFrames - 1 : 0;
        int endIndex = reversed ? 0 : numFrames - 1;
        FrameInterpolator interpolator = new FrameInterpolator(drawable, reversed);
        ObjectAnimator animator = ObjectAnimator.ofInt(drawable, "currentIndex", startIndex, endIndex);
        animator.setAutoCancel(true);
        // The duration comes from the interpolator, which is built with the same drawable and
        // direction.
        animator.setDuration(interpolator.duration);
        animator.setInterpolator(interpolator);
        this.reversible = reversible;
        this.animator = animator;
    }

    @Override
    public final void start() {
        animator.start();
    }

    @Override
    public final void stop() {
        animator.cancel();
    }

    /**
     * Returns reversible, which is independent of the reversed frame direction.
     */
    @Override
    public final boolean canReverse() {
        return reversible;
    }

    @Override
    public final void reverse() {
        // Plays back from the current position toward the start index.
        animator.reverse();
    }

}
