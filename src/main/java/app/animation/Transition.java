package app.animation;

/** A drawable transition: start, stop, and reverse where the transition can. */
public abstract class Transition {
    public final int kind;

    public Transition(int kind) {
        this.kind = kind;
    }

    /** Starts the transition. */
    public abstract void start();

    /** Stops the transition. */
    public abstract void stop();

    /** Whether reverse can play the transition back. */
    public boolean canReverse() {
        return false;
    }

    /** Plays the transition back toward its start. */
    public void reverse() {
    }
}
