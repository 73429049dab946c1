/*
 * Runs an upload pass as a started foreground service. onCreate loads the record of uploaded
 * paths, and onStartCommand enters the foreground and starts at most one worker thread. runUpload
 * then sends each unrecorded file of the local folder in turn, blocking on its latch until the
 * completion releases it. appendRecord writes one path per line, which is the format onCreate
 * reads back.
 */
package com.frwuc.s3fileuploader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import app.filesync.UploadCompletion;
import app.filesync.UploadConfig;
import app.filesync.UploadLog;
import crypto.HmacHelper;
import util.Prefs;

/**
 * Uploads the files of the local folder that are not yet recorded to bucket/cloud folder, one run
 * at a time, in the foreground; each success is recorded so the next run skips it.
 */
public class UploadService extends Service {

    public static final String ACTION_UPLOAD = "com.example.s3fileuploader.ACTION_UPLOAD";
    /**
     * Set by the start that wins compareAndSet and cleared only in runUpload's finally block, so
     * runs in this process never overlap across starts.
     */
    public static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    public final Set<String> uploadedPaths = ConcurrentHashMap.newKeySet();
    public UploadLog reporter;

    @Override
    public void onCreate() {
        super.onCreate();
        reporter = new UploadLog(this);
        try (BufferedReader reader = new BufferedReader(new FileReader(recordFile(this)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are dropped, so a trailing newline adds no empty path.
                if (!line.isEmpty()) uploadedPaths.add(line);
            }
        } catch (IOException ignored) {
            // No record yet: every file is new.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("upload", "上传", NotificationManager.IMPORTANCE_LOW));
        }
        // Called on every start, even when a run is already going, because a start through
        // getForegroundService must enter the foreground promptly.
        startForeground(1, new NotificationCompat.Builder(this, "upload")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("七牛云同步")
                .setContentText("正在上传新增文件…")
                .build());
        // Only the first start while idle spawns a thread; later starts just refresh the
        // notification.
        if (RUNNING.compareAndSet(false, true)) {
            new Thread(this::runUpload, "upload").start();
        }
        // Not sticky: a killed process does not bring the service back, and a later start begins a
        // new run.
        return START_NOT_STICKY;
    }

    /** Uploads each new file and waits for its completion, then logs the run's summary. */
    public void runUpload() {
        // counters[0] holds successes and counters[1] failures; the array is shared with each
        // UploadTask.
        int[] counters = new int[2];
        int skipped = 0;
        try {
            UploadConfig config = new UploadConfig(this);
            String localDir = Prefs.readSetting(this, "local_dir", "");
            String qiniuDir = Prefs.readSetting(this, "qiniu_dir", "");
            File[] files = new File(localDir).listFiles();
            // listFiles gives null for a missing or unreadable folder; the empty array still lets
            // the finally block log a zero summary.
            if (files == null) {
                reporter.logInfo("无法读取本地目录：" + localDir);
                files = new File[0];
            }
            Arrays.sort(files);
            String token = uploadToken(config);
            for (File file : files) {
                if (!file.isFile()) continue;
                String path = file.getAbsolutePath();
                if (uploadedPaths.contains(path)) {
                    skipped++;
                    continue;
                }
                // Cloud folder photos and file a.jpg give the key photos/a.jpg; an empty cloud
                // folder gives just a.jpg.
                String key = qiniuDir.isEmpty() ? file.getName() : qiniuDir + "/" + file.getName();
                UploadTask task = new UploadTask(counters, path, path, new CountDownLatch(1), this);
                config.uploader.put(file, key, token, new UploadCompletion(config, task, null), null);
                // Waits until the task's latch is counted down, so at most one upload is in
                // flight.
                task.latch.await();
            }
        } catch (Exception e) {
            // An interrupted wait or any other failure ends the loop; files not yet reached stay
            // unrecorded for the next run.
            reporter.logInfo("同步中断：" + e);
        } finally {
            reporter.logSummary(counters[0], counters[1], skipped);
            // Cleared before stopping, so a start that arrives now can launch a new run.
            RUNNING.set(false);
            stopForeground(true);
            stopSelf();
        }
    }

    /** A form-upload token for the bucket: AK:base64url(HMAC-SHA1(SK, policy)):policy. */
    public static String uploadToken(UploadConfig config) throws Exception {
        // The deadline is in Unix seconds, one hour ahead: at 1,700,000,000,000 ms it is
        // 1,700,003,600.
        String policy = new JSONObject()
                .put("scope", config.bucket)
                .put("deadline", System.currentTimeMillis() / 1000 + 3600)
                .toString();
        int flags = Base64.URL_SAFE | Base64.NO_WRAP;
        String encoded = Base64.encodeToString(policy.getBytes(StandardCharsets.UTF_8), flags);
        // Signed over the encoded policy, not the raw JSON, and encoded the same URL-safe,
        // unwrapped way.
        String sign = Base64.encodeToString(HmacHelper.hmac(
                config.secretKey.getBytes(StandardCharsets.UTF_8), encoded.getBytes(StandardCharsets.UTF_8)), flags);
        return config.accessKey + ":" + sign + ":" + encoded;
    }

    /** Records a path as uploaded; false when the record can't be written. */
    public static boolean appendRecord(UploadService service, String path) {
        // true opens the file in append mode, keeping earlier records.
        try (FileWriter writer = new FileWriter(recordFile(service), true)) {
            writer.write(path + "\n");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static File recordFile(Service service) {
        return new File(service.getFilesDir(), "uploaded.txt");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
