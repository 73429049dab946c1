package app.font;

import android.os.Process;

/**
 * A {@link Thread} that sets its own priority when it starts running.
 */
public final class PriorityThread extends Thread {
    public final int mThreadPriority;

    public PriorityThread(String name, int priority, Runnable r) {
        super(r, name);
        mThreadPriority = priority;
    }

    @Override
    public final void run() {
        // Process.setThreadPriority acts on the calling thread, so it must run here and not in the
        // constructor.
        Process.setThreadPriority(mThreadPriority);
        super.run();
    }
}
