/*
 * Reads the auto-sync-on-open switch from the prefs file and key that AutoSyncListener writes.
 */
package app.filesync;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 自动同步开关的读取：SharedPreferences 文件 {@code s3_fileuploader_prefs}，
 * key = {@code auto_sync_on_open}。
 */
public abstract class AutoSyncPrefs {
    public static final AtomicBoolean started = new AtomicBoolean(false);

    public static boolean isAutoSyncEnabled(Context context) {
        // If the key has never been written, the result is false, so auto-sync starts off.
        return context.getSharedPreferences("s3_fileuploader_prefs", Context.MODE_PRIVATE)
                .getBoolean("auto_sync_on_open", false);
    }
}
