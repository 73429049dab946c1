package app.filesync;

import android.content.Context;

import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import util.HmacHelper;

/**
 * Settings are read once at construction, so later edits take effect only in a new instance.
 */
public final class UploadConfig {
    public final String accessKey;
    public final String bucket;
    public final String domain;
    public final UploadManager uploader;
    public final String secretKey;

    public UploadConfig(Context context) {
        this.accessKey = HmacHelper.readSetting(context, "access_key", "");
        this.secretKey = HmacHelper.readSetting(context, "secret_key", "");
        this.bucket = HmacHelper.readSetting(context, "bucket", "");
        // Unlike the other settings, domain falls back to a fixed host instead of "".
        this.domain = HmacHelper.readSetting(context, "domain", "https://z0.qbox.me");
        this.uploader = new UploadManager(new Configuration.Builder().build());
    }
}
