package inputs;

/** An input's helper views, redrawn from the input's state after a click. */
public abstract class Refresher {

    public abstract void refresh();
}
