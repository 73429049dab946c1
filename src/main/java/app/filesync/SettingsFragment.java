/*
 * Builds the settings screen. It loads saved credentials, domain, cloud directory, local directory
 * and upload times into inputs, and wires five buttons, three collapsible cards and the auto-sync
 * switch. The local directory has a text box and a spinner. The spinner lists DEFAULT_DIRS plus a
 * final custom entry, and it starts on the entry that matches the saved path. Browsing local
 * folders needs the read-storage permission. requestFolderPicker asks for it, and
 * onRequestPermissionsResult calls requestFolderPicker again on grant, so the picker opens only
 * after permission is held.
 */
package app.filesync;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.frwuc.s3fileuploader.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import util.Prefs;

/**
 * 设置页：填写七牛云 AK/SK/Bucket、域名、本地目录（可文本输入或常用目录单选）、
 *         七牛云目录（可文本输入或点「浏览云端」弹窗单选）、上传时间点。
 */
public class SettingsFragment extends Fragment {

    /**
     * Spinner positions equal indexes into this array, and position DEFAULT_DIRS.length is the
     * custom entry. Reordering or adding entries shifts both the spinner positions and the
     * matching done in onViewCreated.
     */
    public static final String[] DEFAULT_DIRS = {
            "/sdcard/DCIM/Screenshots",
            "/sdcard/Pictures/Screenshots",
            "/sdcard/DCIM/Camera",
            "/sdcard/Pictures",
    };

    /**
     * This is the same file name that Prefs-independent code such as AutoSyncPrefs and
     * AutoSyncListener uses directly.
     */
    private static final String PREF_NAME = "s3_fileuploader_prefs";

    public EditText accessKeyInput;
    public EditText secretKeyInput;
    public EditText bucketInput;
    public EditText domainInput;
    public EditText qiniuDirInput;
    public EditText localDirInput;
    public Spinner localDirSpinner;
    public LinearLayout timesContainer;
    public Button addTimeButton;
    public Button saveButton;
    public Button batteryButton;
    public Button browseLocalButton;
    public Button browseCloudButton;
    public SwitchCompat autoSyncSwitch;

    public SettingsFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public final void onViewCreated(View view, android.os.Bundle savedInstanceState) {

        accessKeyInput = view.findViewById(R.id.et_access_key);
        secretKeyInput = view.findViewById(R.id.et_secret_key);
        bucketInput = view.findViewById(R.id.et_bucket);
        domainInput = view.findViewById(R.id.et_domain);
        qiniuDirInput = view.findViewById(R.id.et_qiniu_dir);
        localDirInput = view.findViewById(R.id.et_local_dir);
        localDirSpinner = view.findViewById(R.id.spinner_local_dir);
        timesContainer = view.findViewById(R.id.times_container);
        addTimeButton = view.findViewById(R.id.btn_add_time);
        saveButton = view.findViewById(R.id.btn_save);
        batteryButton = view.findViewById(R.id.btn_battery);
        browseLocalButton = view.findViewById(R.id.btn_browse_local);
        browseCloudButton = view.findViewById(R.id.btn_browse_cloud);
        autoSyncSwitch = view.findViewById(R.id.switch_auto_sync);

        // 加载已有配置
        accessKeyInput.setText(Prefs.getString(requireContext(), "access_key", ""));
        secretKeyInput.setText(Prefs.getString(requireContext(), "secret_key", ""));
        bucketInput.setText(Prefs.getString(requireContext(), "bucket", ""));
        domainInput.setText(Prefs.getString(requireContext(), "domain", "https://z0.qbox.me"));
        qiniuDirInput.setText(Prefs.getString(requireContext(), "qiniu_dir", "daka_files"));

        // With nothing saved, the local path defaults to the first common directory, so the
        // spinner starts on position 0.
        String defaultLocal = Prefs.getString(requireContext(), "local_dir", DEFAULT_DIRS[0]);
        localDirInput.setText(defaultLocal);

        List<String> items = new ArrayList<>();
        for (String dir : DEFAULT_DIRS) {
            items.add(dir);
        }
        // The custom entry sits after the common directories, at index DEFAULT_DIRS.length.
        items.add("自定义路径...（在下方输入框填写）");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        localDirSpinner.setAdapter(adapter);

        localDirSpinner.setOnItemSelectedListener(new LocalDirSelectListener(2, this));

        // 初始化下拉位置：若当前路径匹配常见目录则选中，否则选中「自定义」
        String cur = localDirInput.getText().toString().trim();

        // Only an exact match after trimming counts. For example, "/sdcard/DCIM/Camera" selects
        // position 2, while "/sdcard/Download" or a trailing slash falls through to position 4,
        // the custom entry.
        int matchIndex = -1;
        for (int i = 0; i < DEFAULT_DIRS.length; i++) {
            if (DEFAULT_DIRS[i].equals(cur)) {
                matchIndex = i;
                break;
            }
        }
        localDirSpinner.setSelection(matchIndex >= 0 ? matchIndex : DEFAULT_DIRS.length);

        // 卡片折叠/展开：点击标题行切换 body 的可见性
        bindCollapsible(view, R.id.header_qiniu, R.id.body_qiniu, R.id.arrow_qiniu);
        bindCollapsible(view, R.id.header_local, R.id.body_local, R.id.arrow_local);
        bindCollapsible(view, R.id.header_times, R.id.body_times, R.id.arrow_times);

        // 自动同步开关：读写 SharedPreferences（key = auto_sync_on_open）
        autoSyncSwitch.setChecked(AutoSyncPrefs.isAutoSyncEnabled(requireContext()));
        autoSyncSwitch.setOnCheckedChangeListener(new AutoSyncListener(0, this));

        // 加载已保存的时间列表
        Context context = requireContext();
        Set<String> times = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getStringSet("upload_times", new HashSet<>());
        // If nothing is stored, two default times are shown. The loop then adds one field per
        // time, in HashSet order, so the fields are not sorted.
        if (times.isEmpty()) {
            times.add("09:00");
            times.add("18:20");
        }
        for (String t : times) {
            addTimeField(t);
        }

        addTimeButton.setOnClickListener(new ButtonClickListener(this,0));

        saveButton.setOnClickListener(new ButtonClickListener(this,1));

        batteryButton.setOnClickListener(new ButtonClickListener(this,2));

        browseLocalButton.setOnClickListener(new ButtonClickListener(this,3));

        browseCloudButton.setOnClickListener(new ButtonClickListener(this,4));
    }

    /**
     * 绑定一个折叠卡片的标题行：点击切换 body 可见性，并同步更新箭头。
     *
     * @param root    根视图（用 findViewById 取子视图）
     * @param headId  标题行 id（点击触发）
     * @param bodyId  折叠内容区 id
     * @param arrowId 箭头 TextView id（▾ 展开 / ▸ 收起）
     */
    public static void bindCollapsible(View root, int headId, int bodyId, int arrowId) {
        View header = root.findViewById(headId);
        View body = root.findViewById(bodyId);
        TextView arrow = root.findViewById(arrowId);
        header.setOnClickListener(new ActionClickListener(body, 2, arrow));
    }

    /**
     * 动态增加一个时间输入框
     */
    public final void addTimeField(String defaultText) {
        // Each call appends a new single-line field to timesContainer. Stored times are read back
        // from these children.
        EditText et = new EditText(requireContext());
        et.setHint("HH:mm 例如 10:00");
        // An empty default leaves the field blank, so only the hint shows.
        if (!defaultText.isEmpty()) {
            et.setText(defaultText);
        }
        et.setSingleLine();
        et.setPadding(16, 16, 16, 16);
        timesContainer.addView(et);
    }

    /**
     * 申请读存储权限 → 通过后弹出文件夹选择浏览器。
     */
    public final void requestFolderPicker() {
        // Without permission, a request is sent and the method returns. The picker opens later
        // from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            requestPermissions(permissions, 1003);
            return;
        }
        // The browser opens at whatever path the text box currently holds.
        String initial = localDirInput.getText().toString().trim();
        FileBrowser.openLocalBrowser(requireContext(), initial, new DirectoryPickCallback(this, 0));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code must match the one used in requestFolderPicker. Other codes are
        // ignored.
        if (requestCode != 1003) {
            return;
        }
        // An empty results array, which can come from a cancelled request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 授权后弹出文件夹浏览器
            requestFolderPicker();
        } else {
            Toast.makeText(requireContext(), "未授予存储权限，无法浏览本地文件夹（仍可手动输入路径）",
                    Toast.LENGTH_LONG).show();
        }
    }

}
