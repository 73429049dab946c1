package z1;

/** A drawable transition: start, stop, and reverse where the transition can. */
public abstract class b_2 {
    public final int kind;

    public b_2(int kind) {
        this.kind = kind;
    }

    /** Starts the transition. */
    public abstract void O1();

    /** Stops the transition. */
    public abstract void Q1();

    /** Whether x1 can play the transition back. */
    public boolean p() {
        return false;
    }

    /** Plays the transition back toward its start. */
    public void x1() {
    }
}
