/*
 * Qiniu SDK completion callback for a single upload. On success it builds the public link from the
 * configured domain and the object key, records the path with the owning UploadService, raises the
 * task's success counter and releases the task's latch. On failure it passes the status code and
 * error to task.onFailure.
 */
package app.filesync;

import android.net.Uri;
import android.util.Log;

import com.frwuc.s3fileuploader.UploadService;
import com.frwuc.s3fileuploader.UploadTask;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import org.json.JSONObject;

public final class UploadCompletion implements UpCompletionHandler {
    public final UploadConfig config;
    public final UploadTask task;

    public UploadCompletion(UploadConfig config, UploadTask task, String ownerQuery) {
        this.config = config;
        this.task = task;
    }

    @Override
    public final void complete(String key, ResponseInfo response, JSONObject body) {
        boolean ok = response.isOK();
        if (ok) {
            Log.d("QiniuUploader", "\u4e0a\u4f20\u6210\u529f: " + key);
            if (task != null) {
                // Trailing slashes on the domain are removed, and the key is encoded with "/"
                // kept. So key "a b/c.jpg" is joined as "a%20b/c.jpg" after a single slash, or
                // used alone when the domain is empty.
                String site = this.config.domain == null ? "" : this.config.domain.trim();
                while (site.endsWith("/")) {
                    site = site.substring(0, site.length() - 1);
                }
                String encoded = Uri.encode(key, "/");
                String link = site.isEmpty() ? encoded : site + "/" + encoded;
                // 无论记录是否保存成功，都要放行等待中的上传线程
                try {
                    UploadService service = task.service;
                    service.uploadedPaths.add(task.recordPath);
                    // The in-memory set is updated before the persistent append, so a failed save
                    // is only logged and the upload still counts.
                    boolean saved = UploadService.appendRecord(service, task.recordPath);
                    if (!saved) {
                        service.reporter.logInfo("上传记录保存失败，重启后可能重复上传：" + task.localPath);
                    }
                    // Index 0 of counters is the success count.
                    task.counters[0]++;
                    service.reporter.logSuccess(task.localPath, key, link);
                    Log.d("UploadService", "上传成功: " + task.localPath + " -> " + link);
                } finally {
                    task.latch.countDown();
                }
            }
            return;
        }
        // On failure the latch is not counted down in this method; status code and error go to
        // task.onFailure.
        Log.e("QiniuUploader", "\u4e0a\u4f20\u5931\u8d25: " + response.error + " code=" + response.statusCode);
        if (task != null) {
            task.onFailure(response.statusCode, response.error);
        }
    }
}
