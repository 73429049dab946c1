/*
 * Runs the sync tab. It shows the saved bucket, local folder, cloud folder and upload times, flags
 * missing settings, starts the upload service on demand and opens the local folder browser. Both
 * actions first check storage read permission; if it is missing, they request it, remember which
 * action was pending and resume that action when the permission result arrives. The summary is
 * refreshed when the view is created and on every resume.
 */
package app.filesync;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.frwuc.s3fileuploader.R;
import com.frwuc.s3fileuploader.UploadService;

import java.util.Set;

import util.Prefs;

/**
 * 「同步」标签页：显示当前配置摘要与定时时间，可立即同步或浏览本地/云端目录。
 */
public class SyncFragment extends Fragment {

    public TextView tvBucket, tvDirs, tvCloud, tvTimes;
    public TextView tvStatus, tvHint;

    /**
     * Set when a browse or a sync was deferred for a permission request, and cleared when the
     * result arrives.
     */
    public boolean pendingLocalPick = false;
    public boolean pendingUpload = false;

    @Override
    public final void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        tvBucket = view.findViewById(R.id.tv_sync_bucket);
        tvDirs = view.findViewById(R.id.tv_sync_dirs);
        tvCloud = view.findViewById(R.id.tv_sync_cloud);
        tvTimes = view.findViewById(R.id.tv_sync_times);
        tvStatus = view.findViewById(R.id.tv_sync_status);
        tvHint = view.findViewById(R.id.tv_sync_hint);

        Button btnSyncNow = view.findViewById(R.id.btn_sync_now);
        Button btnBrowseLocal = view.findViewById(R.id.btn_browse_local);
        Button btnBrowseCloud = view.findViewById(R.id.btn_browse_cloud);

        // All three buttons share one listener class, each with its own action number: 0, 1 or 2.
        btnSyncNow.setOnClickListener(new SyncButtonListener(this, 0));
        btnBrowseLocal.setOnClickListener(new SyncButtonListener(this, 1));
        btnBrowseCloud.setOnClickListener(new SyncButtonListener(this, 2));

        refreshStatus();
    }

    @Override public final void onResume() { super.onResume(); refreshStatus(); }

    private String load(String key, String def) {
        return Prefs.getString(requireContext(), key, def);
    }

    private boolean checkStoragePermission() {
        // Only the read permission is checked, although both read and write are requested under
        // code 1001.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true;
        ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
        return false;
    }

    public final void browseLocal() {
        if (!checkStoragePermission()) { pendingLocalPick = true; return; }
        // The browser starts from the saved local_dir, or from the empty string when none is
        // saved; the chosen path goes to a PathSelectListener with action 0.
        FileBrowser.openLocalBrowser(requireContext(), load("local_dir", ""), new PathSelectListener(this, 0));
    }

    public final void syncNow() {
        if (!checkStoragePermission()) { pendingUpload = true; return; }
        String bucket = load("bucket", "");
        String ak = load("access_key", "");
        String sk = load("secret_key", "");
        String localDir = load("local_dir", "");
        // The credentials and bucket are checked before the folder, so when nothing is set the
        // user sees only the first message.
        if (TextUtils.isEmpty(ak) || TextUtils.isEmpty(sk) || TextUtils.isEmpty(bucket)) {
            Toast.makeText(requireContext(), "请先到「设置」填写七牛云 AK/SK/Bucket", Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(localDir)) {
            Toast.makeText(requireContext(), "请先到「设置」填写本地文件目录", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(requireContext(), UploadService.class);
        intent.setAction(UploadService.ACTION_UPLOAD);
        // From Android O on, the service is started through startForegroundService; older versions
        // use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(requireContext(), intent);
        else requireContext().startService(intent);

        tvStatus.setText("状态：正在同步，请查看通知栏...");
        Toast.makeText(requireContext(), "开始同步，请查看通知栏", Toast.LENGTH_SHORT).show();
    }

    public final void refreshStatus() {
        // Returns before touching any view while the fragment has no view (getView() is null).
        if (getView() == null) return;
        String bucket = load("bucket", "");
        String localDir = load("local_dir", "");
        String qiniuDir = load("qiniu_dir", "");
        // Upload times are read as a string set straight from the named preferences file. Null or
        // empty shows as unset, and because a Set's order is not defined, the joined times may
        // appear in any order.
        Set<String> times = requireContext().getSharedPreferences("s3_fileuploader_prefs", Context.MODE_PRIVATE).getStringSet("upload_times", null);

        tvBucket.setText("Bucket：" + (TextUtils.isEmpty(bucket) ? "未设置" : bucket));
        tvDirs.setText("本地目录：" + (TextUtils.isEmpty(localDir) ? "未设置" : localDir));
        tvCloud.setText("云端目录：" + (TextUtils.isEmpty(qiniuDir) ? "(根目录)" : qiniuDir));
        tvTimes.setText("定时时间：" + (times == null || times.isEmpty() ? "未设置" : TextUtils.join(", ", times)));

        // The hint is hidden only when the bucket, local folder and both keys are all non-empty;
        // the cloud folder may stay empty, and it is then shown as the root.
        boolean ok = !TextUtils.isEmpty(bucket) && !TextUtils.isEmpty(localDir)
                && !TextUtils.isEmpty(load("access_key", ""))
                && !TextUtils.isEmpty(load("secret_key", ""));
        tvHint.setVisibility(ok ? View.GONE : View.VISIBLE);

        // A running upload takes priority over the configuration status.
        if (UploadService.RUNNING.get()) {
            tvStatus.setText("状态：正在同步，请查看通知栏...");
        } else {
            tvStatus.setText("状态：" + (ok ? "已配置，就绪" : "未完成配置"));
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, android.os.Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sync, group, false);
    }

    @Override public final void onRequestPermissionsResult(int reqCode, String[] perms, int[] res) {
        if (reqCode == 1001) {
            // Only the first result, the read permission, decides. On denial both pending flags
            // are cleared, so neither action runs later.
            boolean ok = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
            if (!ok) {
                pendingLocalPick = false;
                pendingUpload = false;
                Toast.makeText(requireContext(), "需要存储权限才能读取本地文件夹", Toast.LENGTH_LONG).show();
                return;
            }
            // A pending browse wins over a pending sync. Each flag is cleared before its action is
            // called, because the action sets it again if permission is still missing.
            if (pendingLocalPick) { pendingLocalPick = false; browseLocal(); }
            else if (pendingUpload) { pendingUpload = false; syncNow(); }
        }
    }
}
