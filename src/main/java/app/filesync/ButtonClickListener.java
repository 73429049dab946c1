/*
 * Handles each click from the settings fragment's buttons, choosing the action by actionId and
 * reading the host's input fields at the moment of the click. Action 0 adds an empty time field, 1
 * saves the upload settings and schedules daily uploads, 2 asks the system to exempt the app from
 * battery optimization, 3 asks the host to open a folder picker, and any other value opens the
 * cloud directory browser.
 */
package app.filesync;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.qiniu.UploadScheduler;

/**
 * A single class to handle the {@link android.view.View.OnClickListener} events of {@link SettingsFragment}.
 * The specific action is determined by the {@code actionId} passed in the constructor.
 */
public final class ButtonClickListener implements android.view.View.OnClickListener {

    /**
     * Values 0 to 3 select a fixed action; every other value falls through to the cloud browser
     * branch.
     */
    public final int actionId;

    public final SettingsFragment host;

    public ButtonClickListener(SettingsFragment host, int actionId) {
        this.actionId = actionId;
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        switch (actionId) {
            case 0: {
                host.addTimeField("");
                break;
            }
            case 1: {
                String qiniuDir = host.qiniuDirInput.getText().toString().trim();
                String localDir = host.localDirInput.getText().toString().trim();

                // 规范化：去掉头部 /
                while (qiniuDir.startsWith("/")) {
                    qiniuDir = qiniuDir.substring(1);
                }
                // 去掉尾部 /
                while (qiniuDir.endsWith("/")) {
                    qiniuDir = qiniuDir.substring(0, qiniuDir.length() - 1);
                }

                // Every field is saved before the times are checked, so keys and directories
                // persist even when no valid time is given and nothing is scheduled. A cloud dir
                // typed as "//photos/" is stored as "photos".
                UploadScheduler.savePref(
                        host.requireContext(),
                        "access_key",
                        host.accessKeyInput.getText().toString().trim()
                );
                UploadScheduler.savePref(host.requireContext(), "secret_key",
                        host.secretKeyInput.getText().toString().trim());
                UploadScheduler.savePref(host.requireContext(), "bucket",
                        host.bucketInput.getText().toString().trim());
                UploadScheduler.savePref(host.requireContext(), "domain",
                        host.domainInput.getText().toString().trim());

                UploadScheduler.savePref(host.requireContext(), "qiniu_dir", qiniuDir);
                UploadScheduler.savePref(host.requireContext(), "local_dir", localDir);

                // An empty local dir skips this check, and a path that is not a directory only
                // produces a warning, since the path has already been saved.
                if (!localDir.isEmpty() && !new File(localDir).isDirectory()) {
                    Toast.makeText(
                            host.requireContext(),
                            "提示：本地目录当前不存在，将按填写路径尝试扫描",
                            Toast.LENGTH_LONG
                    ).show();
                }

                // Only EditText children whose trimmed text passes isValidTime are kept; blank or
                // invalid fields are dropped without notice, and duplicate times stay in this
                // list.
                List<String> uploadTimes = new ArrayList<>();
                for (int i = 0; i < host.timesContainer.getChildCount(); i++) {
                    View child = host.timesContainer.getChildAt(i);
                    if (child instanceof EditText) {
                        String time = ((EditText) child).getText().toString().trim();
                        if (UploadScheduler.isValidTime(time)) {
                            uploadTimes.add(time);
                        }
                    }
                }

                String msg;
                if (uploadTimes.isEmpty()) {
                    msg = "请至少设置一个有效的时间点（如 10:00、19:00）";
                } else {
                    // The stored set is replaced only when at least one valid time exists, and
                    // duplicates collapse in the HashSet, so "10:00" entered twice is stored once.
                    host.requireContext()
                            .getSharedPreferences("s3_fileuploader_prefs", Context.MODE_PRIVATE)
                            .edit()
                            .putStringSet(
                                    "upload_times",
                                    new HashSet<>(uploadTimes)
                            )
                            .apply();

                    // Receives the list, not the set, so a duplicated time is passed in twice.
                    UploadScheduler.scheduleUploads(host.requireContext(), uploadTimes);
                    msg = "配置已保存，每天将在设定时间自动上传新增文件到七牛云";
                }

                Toast.makeText(
                        host.requireContext(),
                        msg,
                        Toast.LENGTH_LONG
                ).show();

                break;
            }
            case 3: {
                host.requestFolderPicker();
                break;
            }
            // AK, SK and bucket must all be non-empty; otherwise the break below leaves the switch
            // after the toast. The trimmed cloud dir is passed as the starting directory, and the
            // chosen directory comes back through DirectoryPickCallback.
            default: {
                String ak = host.accessKeyInput.getText().toString().trim();
                String sk = host.secretKeyInput.getText().toString().trim();
                String bucket = host.bucketInput.getText().toString().trim();
                if (TextUtils.isEmpty(ak) || TextUtils.isEmpty(sk) || TextUtils.isEmpty(bucket)) {
                    Toast.makeText(host.requireContext(), "请先填写 AK / SK / Bucket，再浏览云端目录", Toast.LENGTH_LONG).show();
                    break;
                }
                FileBrowser.openCloudBrowser(
                        host.requireContext(),
                        ak,
                        sk,
                        bucket,
                        host.qiniuDirInput.getText().toString().trim(),
                        new DirectoryPickCallback(host, 1)
                );
                break;
            }
            // Although written after default, this label still handles actionId 2, because a
            // switch matches labels by value, not by position.
            case 2: {
                // Any exception thrown while building or launching the intent, such as no activity
                // being able to handle it, shows the manual-setting toast instead.
                try {
                    android.content.Intent intent = new android.content.Intent(
                            android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    );
                    intent.setData(Uri.parse("package:" + host.requireContext().getPackageName()));
                    host.startActivityForResult(intent, 1002);
                } catch (Exception e) {
                    Toast.makeText(host.requireContext(), "无法打开电池优化设置，请手动设置", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
