package ui;

/** The owner of a view task; the task only needs it to be present. */
public class ViewCallback {
}
