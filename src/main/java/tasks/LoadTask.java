/*
 * Lists one folder with FileBrowser.listEntries on whatever thread runs it, then posts the entries
 * or an error text, tagged with the request number, to FileBrowser.MAIN.
 */
package tasks;

import java.util.ArrayList;

import app.filesync.FileBrowser;
import app.filesync.FileEntry;
import app.filesync.LoadResultRunnable;

/** Lists one folder on the browser's background executor and posts the result to the main thread. */
public final class LoadTask implements Runnable {
    public final FileBrowser browser;
    public final String path;
    public final int request;

    public LoadTask(FileBrowser browser, String path, int request) {
        this.browser = browser;
        this.path = path;
        this.request = request;
    }

    @Override
    public void run() {
        ArrayList<FileEntry> entries = null;
        String error = null;
        try {
            entries = browser.listEntries(path);
        } catch (Exception e) {
            // A null message falls back to toString, so a failed listing always carries error text
            // while entries stay null.
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        FileBrowser.MAIN.post(new LoadResultRunnable(browser, request, error, entries));
    }
}
