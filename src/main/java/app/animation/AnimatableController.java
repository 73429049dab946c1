package app.animation;

import android.graphics.drawable.Animatable;

/** Control animations for Animatable things. */
public final class AnimatableController extends z1.b_2 {
    public final Animatable animatable;
    public final int kind;

    public AnimatableController(Animatable animatable, int kind) {
        super(0);
        this.kind = kind;
        this.animatable = animatable;
    }

    @Override
    public final void O1() {
        // Kind 0 uses the Animatable as is. Any other kind casts to b1.d_2, so the object must be
        // one or a ClassCastException is thrown.
        switch (kind) {
            case 0 -> animatable.start();
            default -> ((b1.d_2) animatable).start();
        }
    }

    @Override
    public final void Q1() {
        switch (kind) {
            case 0 -> animatable.stop();
            default -> ((b1.d_2) animatable).stop();
        }
    }
}
