package app.animation;

import android.graphics.drawable.Animatable;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

/** Control animations for Animatable things. */
public final class AnimatableController extends Transition {
    public final Animatable animatable;
    public final int kind;

    public AnimatableController(Animatable animatable, int kind) {
        super(0);
        this.kind = kind;
        this.animatable = animatable;
    }

    @Override
    public final void start() {
        // Kind 0 uses the Animatable as is. Any other kind casts to AnimatedVectorDrawableCompat, so
        // the object must be one or a ClassCastException is thrown.
        switch (kind) {
            case 0 -> animatable.start();
            default -> ((AnimatedVectorDrawableCompat) animatable).start();
        }
    }

    @Override
    public final void stop() {
        switch (kind) {
            case 0 -> animatable.stop();
            default -> ((AnimatedVectorDrawableCompat) animatable).stop();
        }
    }
}
