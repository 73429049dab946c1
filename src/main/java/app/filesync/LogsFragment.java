/*
 * Lists upload results from UploadLog's uploads file, one row per "time | status | name | url |
 * error" line, under a hint that counts successes and failures. onViewCreated binds the views and
 * the clear button and renders once, and onResume renders again. renderLogs rebuilds the whole
 * list on each call and returns early until the views are bound.
 */
package app.filesync;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class LogsFragment extends androidx.fragment.app.Fragment {

    public UploadLog records;
    public LinearLayout listContainer;
    public TextView emptyView;
    public TextView hintView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        return inflater.inflate(com.frwuc.s3fileuploader.R.layout.fragment_logs, container, false);
    }

    @Override
    public final void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        records = new UploadLog(requireContext());
        listContainer = view.findViewById(com.frwuc.s3fileuploader.R.id.container_log_list);
        emptyView = view.findViewById(com.frwuc.s3fileuploader.R.id.tv_logs_empty);
        hintView = view.findViewById(com.frwuc.s3fileuploader.R.id.tv_logs_hint);
        ((Button) view.findViewById(com.frwuc.s3fileuploader.R.id.btn_clear_logs)).setOnClickListener(new ActionClickListener2(1, this));
        renderLogs();
    }

    @Override
    public final void onResume() {
        super.onResume();
        renderLogs(); // 重新可见时刷新列表
    }

    public final void renderLogs() {
        if (listContainer == null) return;
        listContainer.removeAllViews();
        ArrayList<String> recent = UploadLog.readRecent(records.uploadsFile);
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        int total = 0;
        int okCount = 0;
        int failCount = 0;

        for (String line : recent) {
            // A limit of five keeps any further " | " inside the last field. Four fields are the
            // minimum, so a line without the fifth field still shows, with an empty error.
            String[] parts = line.split(" \\| ", 5);
            if (parts.length < 4) continue;
            String time = parts[0];
            String status = parts[1];
            String name = parts[2];
            String url = parts[3];
            // The fifth field holds the error text on failures. On successes it may hold a link
            // instead, which is why it is checked again below.
            String error = parts.length > 4 ? parts[4] : "";
            // Any status other than 成功 is counted, and styled, as a failure.
            boolean success = "成功".equals(status);

            if (success) okCount++; else failCount++;

            View row = inflater.inflate(com.frwuc.s3fileuploader.R.layout.item_log_record, listContainer, false);
            ((TextView) row.findViewById(com.frwuc.s3fileuploader.R.id.tv_log_name)).setText(name);
            TextView badge = row.findViewById(com.frwuc.s3fileuploader.R.id.tv_log_badge);
            badge.setText(status);
            badge.setBackgroundResource(success
                    ? com.frwuc.s3fileuploader.R.drawable.bg_badge_ok
                    : com.frwuc.s3fileuploader.R.drawable.bg_badge_fail);

            // 成功：显示云端路径；失败：原因贴在同一行尾部
            String meta;
            if (success) {
                meta = time + " · 云端：" + url;
            } else {
                // Example: "10:01 | 失败 | a.jpg | photos/a.jpg | timeout" shows "10:01 ·
                // photos/a.jpg · timeout". An empty error adds no trailing separator.
                meta = time + " · " + url + (error.isEmpty() ? "" : " · " + error);
            }
            ((TextView) row.findViewById(com.frwuc.s3fileuploader.R.id.tv_log_meta)).setText(meta);

            TextView urlView = row.findViewById(com.frwuc.s3fileuploader.R.id.tv_log_url);
            // 仅成功记录的第五段是 http(s) 地址时才单独成行作为链接展示
            if (success && error.startsWith("http")) {
                urlView.setText(error);
                urlView.setVisibility(View.VISIBLE);
            } else {
                urlView.setVisibility(View.GONE);
            }
            listContainer.addView(row);
            total++;
        }
        emptyView.setVisibility(total == 0 ? View.VISIBLE : View.GONE);
        hintView.setText(total == 0 ? "最新记录在前，最多显示 200 条" : "共 " + total + " 条 · 成功 " + okCount + " · 失败 " + failCount + " · 最新在前");
    }
}
