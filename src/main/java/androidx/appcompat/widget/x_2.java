package androidx.appcompat.widget;

import java.util.concurrent.CountDownLatch;

import com.frwuc.s3fileuploader.UploadService;

/**
 * One file of an upload run: the run's counters (success, failed), the path recorded once it is
 * uploaded, the local path for the log, the latch the run waits on, and the service.
 */
public final class x_2 {
    public final int[] a;
    public final String c;
    public final String d;
    public final CountDownLatch e;
    public final UploadService f;

    public x_2(int[] counters, String recordPath, String localPath, CountDownLatch latch, UploadService service) {
        this.a = counters;
        this.c = recordPath;
        this.d = localPath;
        this.e = latch;
        this.f = service;
    }

    /** Takes a failed upload: logs it, counts it and releases the waiting run. */
    public void d(int status, String error) {
        try {
            f.reporter.logFailure(d, status, error);
            a[1]++;
        } finally {
            e.countDown();
        }
    }
}
