package com.frwuc.s3fileuploader;

import java.util.concurrent.CountDownLatch;

/**
 * One file of an upload run: the run's counters (success, failed), the path recorded once it is
 * uploaded, the local path for the log, the latch the run waits on, and the service.
 */
public final class UploadTask {
    public final int[] counters;
    public final String recordPath;
    public final String localPath;
    public final CountDownLatch latch;
    public final UploadService service;

    public UploadTask(int[] counters, String recordPath, String localPath, CountDownLatch latch, UploadService service) {
        this.counters = counters;
        this.recordPath = recordPath;
        this.localPath = localPath;
        this.latch = latch;
        this.service = service;
    }

    /** Takes a failed upload: logs it, counts it and releases the waiting run. */
    public void onFailure(int status, String error) {
        try {
            service.reporter.logFailure(localPath, status, error);
            counters[1]++;
        } finally {
            latch.countDown();
        }
    }
}
