/*
 * Loads upload settings from Prefs, with empty defaults for the keys and bucket and a fixed
 * default domain. It also creates an UploadManager with the SDK's default configuration. Values
 * are read only once, so later setting changes need a new instance.
 */
package app.filesync;

import android.content.Context;

import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import util.Prefs;

public final class UploadConfig {
    public final String accessKey;
    public final String bucket;
    public final String domain;
    public final UploadManager uploader;
    public final String secretKey;

    public UploadConfig(Context context) {
        this.accessKey = Prefs.readSetting(context, "access_key", "");
        this.secretKey = Prefs.readSetting(context, "secret_key", "");
        this.bucket = Prefs.readSetting(context, "bucket", "");
        this.domain = Prefs.readSetting(context, "domain", "https://z0.qbox.me");
        this.uploader = new UploadManager(new Configuration.Builder().build());
    }
}
