/*
 * Shows a folder-picking dialog that lists either a local directory or one level of a cloud
 * bucket's keys. The static open methods normalize a starting path and construct an instance;
 * show() inflates and wires the views, then reload() clears the list and queues a LoadTask on the
 * single background executor, passing it the path and a request number. listEntries does the
 * blocking work: local mode reads the file system, while cloud mode resolves and caches a listing
 * host, then pages through signed list requests. currentPath, sortOrder and the view fields are
 * state shared with the listeners and the adapter.
 */
package app.filesync;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.frwuc.s3fileuploader.R;

import common.CloudResponse;
import androidx.appcompat.app.AlertDialog;
import crypto.HmacHelper;
import sorting.ParamComparator;
import tasks.LoadTask;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FileBrowser {

    /** 本地模式：浏览本地文件夹。 */
    static final int MODE_LOCAL = 1;
    /** 云端模式：浏览 Bucket 中的目录。 */
    private static final int MODE_CLOUD = 2;

    /** 后台加载目录用的单线程执行器。 */
    public static final ExecutorService BG =
            Executors.newSingleThreadExecutor();

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread, the only thread
     * allowed to touch the dialog's views.
     */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A single static formatter with minute precision in the device locale, shared by every
     * browser instance.
     */
    public static final SimpleDateFormat DATE_FMT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public final Context          context;
    public final int              mode;
    public final PathCallback     callback;
    /**
     * The constructor always sets this to true, so show() always adds the select button.
     */
    public final boolean          selectable;
    /**
     * Credentials and bucket are read only in cloud mode; openLocalBrowser passes null for all
     * three.
     */
    public final String           accessKey;
    public final String           secretKey;
    public final String           bucket;

    /**
     * In local mode an absolute directory path; in cloud mode a key prefix that is either empty
     * for the bucket root or ends with a slash, e.g. "photos/2020/".
     */
    public String currentPath;
    public ListView listView;

    public ProgressBar loadingBar;

    public TextView pathView;

    public TextView emptyView;

    public TextView countView;

    public TextView upButton;

    public TextView sortNameView;

    public TextView sortTimeView;

    public EntryAdapter adapter;
    /**
     * Read by updateSortHeaders to decide which header gets the arrow and the bold style.
     */
    public SortOrder sortOrder = SortOrder.NAME_ASC;

    public AlertDialog dialog;

    /**
     * Every reload() increments this and hands the new value to its LoadTask, so each load carries
     * the number of the request that started it.
     */
    public int requestCounter = 0;

    // public API（工厂方法）
    public static void openLocalBrowser(Context context, String initialPath, PathCallback callback) {
        // A blank, missing or non-directory initialPath falls through to external storage, and
        // then to "/" if that is unavailable.
        String startPath = null;
        if (initialPath != null && !initialPath.trim().isEmpty()) {
            File f = new File(initialPath.trim());
            if (f.exists() && f.isDirectory()) startPath = f.getAbsolutePath();
        }
        if (startPath == null) {
            File root = Environment.getExternalStorageDirectory();
            startPath = (root != null && root.exists()) ? root.getAbsolutePath() : "/";
        }
        new FileBrowser(context, MODE_LOCAL, callback, null, null, null, startPath).show();
    }

    public static void openCloudBrowser(Context context,
                                        String   accessKey,
                                        String   secretKey,
                                        String   bucket,
                                        String   initialPrefix,
                                        PathCallback callback) {
        // Example: " /photos/2020// " is trimmed and loses its trailing slashes to give
        // "/photos/2020", loses the leading slash to give "photos/2020", and ends as
        // "photos/2020/"; null or "/" gives "", meaning the bucket root.
        String p = trimTrailingSlashes(initialPrefix);
        // 剥离前导 /
        while (p.startsWith("/")) p = p.substring(1);
        // 云端目录统一用尾斜杠
        String startPath = p.isEmpty() ? "" : p + "/";
        new FileBrowser(context, MODE_CLOUD, callback,
                accessKey, secretKey, bucket, startPath).show();
    }

    // constructor
    public FileBrowser(Context context, int mode, PathCallback callback,
                       String accessKey, String secretKey, String bucket,
                       String initialPath) {
        this.context    = context;
        this.mode       = mode;
        this.callback   = callback;
        this.selectable = true;
        this.accessKey  = accessKey;
        this.secretKey  = secretKey;
        this.bucket     = bucket;
        this.currentPath = initialPath;
    }

    /**
     * Every view must be looked up before reload(), which writes to pathView, upButton,
     * loadingBar, emptyView, countView and the adapter.
     */
    public void show() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.dialog_browser, null);

        listView   = root.findViewById(R.id.lv_browser);
        loadingBar = root.findViewById(R.id.pb_browser_loading);
        pathView   = root.findViewById(R.id.tv_browser_path);
        emptyView  = root.findViewById(R.id.tv_browser_empty);
        countView  = root.findViewById(R.id.tv_browser_count);

        // 顶部工具栏
        upButton     = root.findViewById(R.id.btn_browser_up);
        sortNameView = root.findViewById(R.id.btn_sort_name);
        sortTimeView = root.findViewById(R.id.btn_sort_time);

        // 绑定列表
        adapter = new EntryAdapter(this);
        listView.setAdapter(adapter);

        // The integer tells SortClickListener which of the three toolbar views was clicked: 0 up,
        // 1 name header, 2 time header.
        upButton.setOnClickListener(new SortClickListener(this, 0));
        sortNameView.setOnClickListener(new SortClickListener(this, 1));
        sortTimeView.setOnClickListener(new SortClickListener(this, 2));

        // 列表项点击事件
        listView.setOnItemClickListener(new EntryClickListener(this));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(mode == MODE_LOCAL ? "浏览本地文件夹" : "浏览云端目录");
        builder.setView(root);
        builder.setNegativeButton("取消", null);
        // 刷新按钮
        DialogClickListener refresh = new DialogClickListener(this, 0);
        // The same listener object is kept in refresh so the replacement click handler installed
        // after show() can call it directly.
        builder.setNeutralButton("刷新", refresh);

        // 选择当前文件夹的按钮
        if (selectable) {
            builder.setPositiveButton("✓ 选择此文件夹", new DialogClickListener(this, 1));
        }

        dialog = builder.create();

        dialog.setOnShowListener(new DialogShowListener(0, this));
        // getButton returns the dialog's buttons only after show(), so the neutral-button override
        // has to come after this call.
        dialog.show();
        // A button of an AlertDialog dismisses it after its listener; 刷新 must keep the dialog open.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                v -> refresh.onClick(dialog, AlertDialog.BUTTON_NEUTRAL));
        // Headers are labelled from sortOrder before the first load, so the arrow appears even
        // while the list is still empty.
        updateSortHeaders();

        reload();
    }

    /**
     * Path label examples: local "/sdcard/Download" is shown unchanged, cloud "a/b/" becomes
     * "/a/b", and the cloud root shows a slash followed by the bucket name in a root label.
     */
    public void reload() {
        String target = currentPath;
        // Both the path and the request number are captured before the task is queued, so later
        // changes to currentPath or the counter don't affect this request.
        int myRequest = ++requestCounter;
        String pathText = "/";
        if (mode == MODE_LOCAL) {
            if (target != null && !target.isEmpty()) pathText = currentPath;
        } else if (target != null && !target.isEmpty()) {
            pathText = "/".concat(trimTrailingSlashes(currentPath));
        } else {
            pathText = "/（" + (bucket == null ? "" : bucket) + " 根目录）";
        }
        pathView.setText(pathText);

        boolean canUp = canGoUp();
        upButton.setEnabled(canUp);
        // A disabled up button is also drawn at 35% opacity.
        upButton.setAlpha(canUp ? 1f : 0.35f);

        loadingBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        // A new empty list replaces the old entries, so stale rows disappear while the new load
        // runs.
        adapter.entries = new ArrayList<>();
        adapter.notifyDataSetChanged();

        countView.setText("加载中…");
        // The executor is single-threaded, so queued loads run one after another and never
        // overlap.
        BG.execute(new LoadTask(this, target, myRequest));
    }

    /**
     * Does blocking disk or network work; every failure meant for the user is raised as an
     * IOException carrying a readable message.
     */
    public ArrayList<FileEntry> listEntries(String path) throws IOException {
        if (mode == MODE_LOCAL) {
            File dir = new File(path);
            if (!dir.exists()) throw new IOException("目录不存在：" + path);
            if (!dir.isDirectory()) throw new IOException("不是文件夹：" + path);

            // listFiles returns null when the directory can't be read, so that case is reported as
            // an error instead of being shown as an empty folder.
            File[] children = dir.listFiles();
            if (children == null)
                throw new IOException("无法读取该文件夹，请检查存储权限");

            ArrayList<FileEntry> result = new ArrayList<>(children.length);
            for (File child : children) {

                // Names that start with a dot are hidden entries and are left out.
                if (child.getName().startsWith(".")) continue;
                // Directories get size 0, while files keep their byte length and their
                // last-modified time in milliseconds.
                boolean isDir = child.isDirectory();
                result.add(new FileEntry(
                        child.getName(),
                        child.getAbsolutePath(),
                        isDir,
                        isDir ? 0L : child.length(),
                      child.lastModified()));
            }
            return result;

        } else {
            // 参数校验
            if (StorageApi.isBlank(accessKey) || StorageApi.isBlank(secretKey))
                throw new IOException("请先填写七牛云 AK / SK");
            if (StorageApi.isBlank(bucket))
                throw new IOException("请先填写 Bucket 空间名称");

            // 查询并缓存该 Bucket 的 rsf 域名，失败时使用默认域名
            String cacheKey = accessKey + "@" + bucket;
            ConcurrentHashMap<String, String> cache = StorageApi.cache;
            String rsfHost = cache.get(cacheKey);
            if (rsfHost == null) {
                HttpURLConnection conn = null;
                boolean resolved = false;
                try {
                    String encodedAk;
                    try {
                        // URLEncoder encodes a space as '+', so it is rewritten to %20, while a
                        // literal '+' was already turned into %2B and is unaffected; e.g. "my
                        // bucket" becomes "my%20bucket".
                        encodedAk = URLEncoder.encode(accessKey, "UTF-8").replace("+", "%20");
                    } catch (Exception e) {
                        encodedAk = accessKey;
                    }
                    String encodedBucket;
                    try {
                        encodedBucket = URLEncoder.encode(bucket, "UTF-8").replace("+", "%20");
                    } catch (Exception e) {
                        encodedBucket = bucket;
                    }
                    // Asks the fixed query endpoint which listing domains serve this bucket; only
                    // the first rsf domain of the first host entry is used.
                    conn = StorageApi.buildGetRequest("uc.qbox.me", "/v4/query",
                            "ak=" + encodedAk + "&bucket=" + encodedBucket, null, null);
                    int code = conn.getResponseCode();
                    String body = StorageApi.readBody(code == 200
                            ? conn.getInputStream() : conn.getErrorStream());
                    if (code == 200) {
                        JSONArray hosts = new JSONObject(body).optJSONArray("hosts");
                        if (hosts != null && hosts.length() > 0) {
                            JSONObject rsf = hosts.optJSONObject(0).optJSONObject("rsf");
                            if (rsf != null) {
                                JSONArray domains = rsf.optJSONArray("domains");
                                if (domains != null && domains.length() > 0) {
                                    rsfHost = domains.optString(0, "").trim().toLowerCase(Locale.US);
                                    // A host is cached and used only if it passes isQiniuHost;
                                    // otherwise the lookup counts as unresolved.
                                    if (StorageApi.isQiniuHost(rsfHost)) {
                                        cache.put(cacheKey, rsfHost);
                                        resolved = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (conn != null) conn.disconnect();
                }
                // Any failure, including a non-200 reply, bad JSON or a rejected host, falls back
                // to the default listing host; that fallback is not cached, so the next call
                // repeats the lookup.
                if (!resolved) rsfHost = "rsf.qbox.me";
            }

            String prefix;
            // Example: "/a/b" becomes "a/b/", while "" or "/" stays "", which lists the bucket
            // root.
            if (path != null) {
                prefix = path.trim();
                while (prefix.startsWith("/")) prefix = prefix.substring(1);
                if (!prefix.isEmpty() && !prefix.endsWith("/")) prefix = prefix + "/";
            } else {
                prefix = "";
            }

            ArrayList<FileEntry> result = new ArrayList<>();
            String marker = "";
            // Pages through the listing with a marker, making at most 20 requests of up to 1000
            // entries each; a longer listing stops after the 20th page.
            for (int round = 0; round < 20; round++) {
                ArrayList<String[]> params = new ArrayList<>();
                    params.add(new String[]{"bucket", bucket});
                    params.add(new String[]{"delimiter", "/"});
params.add(new String[]{"limit", String.valueOf(1000)});
                    if (!StorageApi.isBlank(marker))
                        params.add(new String[]{"marker", marker});
                    if (!StorageApi.isBlank(prefix))
                        params.add(new String[]{"prefix", prefix});
                // Parameters are sorted before joining, and rawQuery is then used both in the
                // signed text and in the request, so both carry the same order and encoding.
                Collections.sort(params, new ParamComparator(2));
                StringBuilder query = new StringBuilder();
                for (String[] kv : params) {
                    if (query.length() > 0) query.append('&');
                    query.append(kv[0]);
                    query.append('=');
                    String value = kv[1];
                    try {
                        value = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
                    } catch (Exception ignored) {
                    }
                    query.append(value);
                }
                String rawQuery = query.toString();

                // 新版 Qiniu 签名
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String qiniuDate = dateFormat.format(new Date());
                // Signed text: "GET /list?<query>\nHost: <host>\nX-Qiniu-Date: <date>\n\n"; the
                // host must be the one the request is sent to.
                StringBuilder signingData = new StringBuilder("GET /list");
                if (rawQuery != null && !rawQuery.isEmpty()) {
                    signingData.append('?');
                    signingData.append(rawQuery);
                }
                signingData.append("\nHost: ");
                signingData.append(rsfHost == null ? "" : rsfHost);
                if (qiniuDate != null && !qiniuDate.isEmpty()) {
                    signingData.append("\nX-Qiniu-Date: ");
                    signingData.append(qiniuDate);
                }
                signingData.append("\n\n");
                // The HMAC of that text, keyed with the secret key, is encoded as URL-safe Base64
                // without line breaks, and the token is "AK:signature".
                String qiniuToken = accessKey + ":" + Base64.encodeToString(HmacHelper.hmac(
                        secretKey.getBytes(StandardCharsets.UTF_8),
                        signingData.toString().getBytes(StandardCharsets.UTF_8)),
                        Base64.URL_SAFE | Base64.NO_WRAP);

                CloudResponse r = StorageApi.listObjects(rsfHost, rawQuery, "Qiniu " + qiniuToken, qiniuDate);
                JSONObject json;
                // A 200 reply is parsed, a 401 reply triggers one retry with the legacy signature,
                // and any other code throws.
                if (r.code == 200) {
                    json = StorageApi.parseJsonOrThrow(r.body);
                } else if (r.code != 401) {
                    throw new IOException("列举云端目录失败（HTTP " + r.code
                            + "）：" + StorageApi.errorMessage(r.code, r.body));
                } else {
                    // 新签名被拒绝时改用旧版 QBox 签名重试
                    StringBuilder legacyData = new StringBuilder("/list");
                    if (rawQuery != null && !rawQuery.isEmpty()) {
                        legacyData.append('?');
                        legacyData.append(rawQuery);
                    }
                    String legacySign = Base64.encodeToString(HmacHelper.hmac(
                            secretKey.getBytes(StandardCharsets.UTF_8),
                            legacyData.append('\n').toString().getBytes(StandardCharsets.UTF_8)),
                            Base64.URL_SAFE | Base64.NO_WRAP);
                    String legacyToken = accessKey + ":" + legacySign;
                    CloudResponse legacy = StorageApi.listObjects(rsfHost, rawQuery, "QBox " + legacyToken, null);
                    if (legacy.code != 200) {
                        throw new IOException("列举云端目录失败（HTTP " + legacy.code
                                + "，新旧两种签名均被拒绝）："
                                + StorageApi.errorMessage(legacy.code, legacy.body));
                    }
                    json = StorageApi.parseJsonOrThrow(legacy.body);
                }

                // Sub-folders at this level come back as full keys; trimKeyPrefix derives the
                // displayed name from the key and prefix, and an empty name is skipped.
                JSONArray commonPrefixes = json.optJSONArray("commonPrefixes");
                if (commonPrefixes != null) {
                    for (int i = 0; i < commonPrefixes.length(); i++) {
                        String fullKey = commonPrefixes.optString(i, "");
                        String name = StorageApi.trimKeyPrefix(fullKey, prefix);
                        if (!name.isEmpty()) {
                            // Folder entries keep their full key as the path, with size and time
                            // set to 0.
                            result.add(new FileEntry(name, fullKey, true, 0L, 0L));
                        }
                    }
                }

                JSONArray items = json.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item == null) continue;
                            // Items without a key, or whose trimmed name is empty, are skipped so
                            // that no blank rows appear.
                            String fullKey = item.optString("key", "");
                            if (fullKey.isEmpty()) continue;
                            String name = StorageApi.trimKeyPrefix(fullKey, prefix);
                            if (name.isEmpty()) continue;
                            long putTimeNs = item.optLong("putTime", 0L);
                            // putTime is divided by 10,000, e.g. 123,450,000 gives 12,345; zero or
                            // a missing value stays 0.
                            long modTime = putTimeNs > 0 ? putTimeNs / 10_000L : 0L;
                        result.add(new FileEntry(name, fullKey, false, item.optLong("fsize", 0L), modTime));
                    }
                }

                // The cursor field is preferred, with marker as the fallback; a blank value or one
                // equal to the previous marker ends paging, so a repeated marker can't spin
                // through the remaining rounds.
                String nextMarker = json.optString("cursor", "");
                if (StorageApi.isBlank(nextMarker))
                    nextMarker = json.optString("marker", "");
                if (StorageApi.isBlank(nextMarker) || nextMarker.equals(marker)) break;
                marker = nextMarker;
            }

        // Each page adds its folders and then its files, in the order the server returned them; no
        // sorting happens here.
        return result;
        }
    }

    /**
     * Local mode returns false at the file-system root, whose parent is null; cloud mode returns
     * true for any non-empty prefix and false only at the bucket root "".
     */
    public boolean canGoUp() {
        if (currentPath == null || currentPath.isEmpty()) return false;
        if (mode == MODE_LOCAL) {
            File cur    = new File(currentPath);
            String par  = cur.getParent();
            return par != null && !par.equals(currentPath);
        } else {
            return true;
        }
    }

/**
 * Only the active column carries an arrow, ↓ for descending and ↑ otherwise, and only it is drawn
 * bold in the active colour; the other header shows its plain label.
 */
public void updateSortHeaders() {
        boolean nameActive = !sortOrder.isTimeBased();

        String nameLabel = "名称";
        if (nameActive) {
            nameLabel += sortOrder.isDescending() ? " ↓" : " ↑";
        }
        String timeLabel = "时间";
        if (!nameActive) {
            timeLabel += sortOrder.isDescending() ? " ↓" : " ↑";
        }

        sortNameView.setText(nameLabel);
        sortTimeView.setText(timeLabel);

        int activeColor   = 0xFF1976D2;
        int inactiveColor = 0xFF666666;
        sortNameView.setTextColor(nameActive ? activeColor : inactiveColor);
        sortTimeView.setTextColor(nameActive ? inactiveColor : activeColor);
        sortNameView.setTypeface(null, nameActive ? Typeface.BOLD : Typeface.NORMAL);
        sortTimeView.setTypeface(null, nameActive ? Typeface.NORMAL : Typeface.BOLD);
    }

    // 工具方法
    public static String formatSize(long bytes) {
        // Each step divides by 1024: 1023 gives "1023 B", 1536 gives "2 KB" after rounding, and
        // 1048576 gives "1.0 MB"; the decimal separator follows the device locale.
        if (bytes < 1024L) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb  < 1024) return String.format(Locale.getDefault(), "%.0f KB", kb);
        double mb = kb / 1024.0;
        if (mb  < 1024) return String.format(Locale.getDefault(), "%.1f MB", mb);
        double gb = mb / 1024.0;
        return String.format(Locale.getDefault(), "%.2f GB", gb);
    }

    /**
     * Null becomes "", and whitespace is trimmed before the slashes are removed, so " a// " gives
     * "a" and "/" gives "".
     */
    public static String trimTrailingSlashes(String s) {
        if (s == null) return "";
        s = s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
