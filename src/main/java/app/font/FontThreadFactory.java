/*
 * Creates the font loader's worker threads, giving each the same name and background priority.
 */
package app.font;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

public final class FontThreadFactory implements ThreadFactory {
    public final int priority;
    public final String threadName;

    public FontThreadFactory() {
        threadName = "fonts-androidx";
        this.priority = Process.THREAD_PRIORITY_BACKGROUND;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // The priority is applied by PriorityThread when it starts to run, not here.
        return new PriorityThread(this.threadName, this.priority, runnable);
    }
}
