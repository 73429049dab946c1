package app.animation;

import android.animation.ObjectAnimator;
import android.graphics.drawable.AnimationDrawable;

/** Plays the frames of an {@link AnimationDrawable} with an {@link ObjectAnimator}. */
public final class FrameAnimator extends z1.b_2 {
    public final ObjectAnimator animator;
    public final boolean reversed;

    /**
     * Constructs a FrameAnimator.
     *
     * @param avd    the AnimationDrawable to animate
     * @param closeM true to play the frames from the last one to the first one
     * @param closeE the value returned by {@link #p()}
     */
    public FrameAnimator(AnimationDrawable avd, boolean closeM, boolean closeE) {
        super(0);
        int numFrames = avd.getNumberOfFrames();
        // With 5 frames, closeM animates currentIndex from 4 down to 0; otherwise it goes from 0
        // to 4.
        int startIndex = closeM ? numFrames - 1 : 0;
        int endIndex = closeM ? 0 : numFrames - 1;
        FrameInterpolator fRS = new FrameInterpolator(avd, closeM);
        ObjectAnimator animator = ObjectAnimator.ofInt(avd, "currentIndex", startIndex, endIndex);
        animator.setAutoCancel(true);
        // The duration comes from the interpolator, which is built with the same drawable and
        // direction.
        animator.setDuration(fRS.duration);
        animator.setInterpolator(fRS);
        this.reversed = closeE;
        this.animator = animator;
    }

    @Override
    public final void O1() {
        animator.start();
    }

    @Override
    public final void Q1() {
        animator.cancel();
    }

    /**
     * Returns closeE, which is independent of the closeM frame direction.
     */
    @Override
    public final boolean p() {
        return reversed;
    }

    @Override
    public final void x1() {
        // Plays back from the current position toward the start index.
        animator.reverse();
    }

}
