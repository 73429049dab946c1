/*
 * Receives the path a user confirms in the browser dialog.
 */
package app.filesync;

public interface PathCallback { void onPathChosen(String path); }
