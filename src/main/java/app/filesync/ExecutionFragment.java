/*
 * Shows the run history kept by UploadLog as a list of rows, with four totals: rounds, succeeded,
 * failed and skipped. onViewCreated binds the views and the clear button, then calls
 * renderRecords. renderRecords reads the recent lines of the execution file, splits each "time |
 * event | detail" line and rebuilds the list. onResume calls it again, so runs recorded while the
 * screen was hidden appear on return. Only 完成 lines feed the totals, each adding the counts parsed
 * from its detail text.
 */
package app.filesync;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExecutionFragment extends androidx.fragment.app.Fragment {

    // 汇总行中的「成功=N」「失败=N」「跳过=N」
    public static final Pattern resultPattern = Pattern.compile("(成功|失败|跳过)=(\\d+)");

    public UploadLog records;
    public LinearLayout listContainer;
    public TextView emptyView;
    public TextView hintView;
    public TextView runsView;
    public TextView successView;
    public TextView failView;
    public TextView skipView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        return inflater.inflate(com.frwuc.s3fileuploader.R.layout.fragment_execution, container, false);
    }

    @Override
    public final void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        // records is set before listContainer, so whenever the listContainer guard in
        // renderRecords passes, records is already available.
        records = new UploadLog(requireContext());
        listContainer = view.findViewById(com.frwuc.s3fileuploader.R.id.container_exec_list);
        emptyView = view.findViewById(com.frwuc.s3fileuploader.R.id.tv_exec_empty);
        hintView = view.findViewById(com.frwuc.s3fileuploader.R.id.tv_exec_hint);
        runsView = view.findViewById(com.frwuc.s3fileuploader.R.id.tv_stat_runs);
        successView = view.findViewById(com.frwuc.s3fileuploader.R.id.tv_stat_success);
        failView = view.findViewById(com.frwuc.s3fileuploader.R.id.tv_stat_fail);
        skipView = view.findViewById(com.frwuc.s3fileuploader.R.id.tv_stat_skip);
        ((Button) view.findViewById(com.frwuc.s3fileuploader.R.id.btn_clear_exec)).setOnClickListener(new ActionClickListener2(0, this));
        renderRecords();
    }

    @Override
    public final void onResume() {
        super.onResume();
        renderRecords(); // 重新可见时刷新列表和统计
    }

    /**
     * Rebuilds every row on each call. It returns early while listContainer is still unset, which
     * is before onViewCreated has bound the views.
     */
    public final void renderRecords() {
        if (listContainer == null) return;
        // Both onViewCreated and every onResume render, so the old rows must be removed first or
        // they would pile up.
        listContainer.removeAllViews();
        ArrayList<String> recent = UploadLog.readRecent(records.execFile);
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        int total = 0;

        // 跨轮汇总：对每条「完成」记录累加成功/失败/跳过
        int rounds = 0;
        int sumSuccess = 0, sumFail = 0, sumSkip = 0;

        for (String line : recent) {
            // The limit of three keeps a detail that itself contains " | " whole. Lines with fewer
            // than three parts are skipped and not counted. Example: "12:00 | 完成 | 成功=2 · 失败=0 ·
            // 跳过=97" gives time, event and detail.
            String[] parts = line.split(" \\| ", 3);
            if (parts.length < 3) continue;
            String time = parts[0];
            String event = parts[1];
            String detail = parts[2];

            // 仅「完成」带结果，且计入汇总统计
            if ("完成".equals(event)) {
                rounds++;
                sumSuccess += parseCount(detail, "成功");
                sumFail += parseCount(detail, "失败");
                sumSkip += parseCount(detail, "跳过");
                // 把各项改写成「成功 N · 失败 N · 跳过 N」的形式展示
                Matcher m = resultPattern.matcher(detail);
                StringBuilder sb = new StringBuilder();
                // Example: "成功=2 · 失败=0 · 跳过=97" becomes "成功 2 · 失败 0 · 跳过 97". If nothing
                // matches, the detail is shown unchanged.
                while (m.find()) {
                    if (sb.length() > 0) {
                        sb.append(" · ");
                    }
                    sb.append(m.group(1)).append(' ').append(m.group(2));
                }
                if (sb.length() != 0) {
                    detail = sb.toString();
                }
            }
            View row = inflater.inflate(com.frwuc.s3fileuploader.R.layout.item_exec_record, listContainer, false);
            ((TextView) row.findViewById(com.frwuc.s3fileuploader.R.id.tv_exec_time)).setText(time);
            TextView badge = row.findViewById(com.frwuc.s3fileuploader.R.id.tv_exec_badge);
            badge.setText(event);
            badge.setBackgroundResource(event.equals("完成")
                    ? com.frwuc.s3fileuploader.R.drawable.bg_badge_ok
                    : com.frwuc.s3fileuploader.R.drawable.bg_badge_info);
            ((TextView) row.findViewById(com.frwuc.s3fileuploader.R.id.tv_exec_detail)).setText(detail);
            listContainer.addView(row);
            total++;
        }
        // total counts rendered rows, not lines read, so skipped malformed lines affect neither
        // the hint nor the empty view.
        boolean none = total == 0;
        emptyView.setVisibility(none ? View.VISIBLE : View.GONE);
        hintView.setText(none ? "最新记录在前，最多显示 200 条" : "共 " + total + " 条记录 · 最新在前");

        runsView.setText(String.valueOf(rounds));
        successView.setText(String.valueOf(sumSuccess));
        failView.setText(String.valueOf(sumFail));
        skipView.setText(String.valueOf(sumSkip));
    }

    // 从「成功=2 · 失败=0 · 跳过=97」等文本里取某字段的数值，找不到时为 0
    public static int parseCount(String text, String key) {
        // Only the first match for the key is used. Digits too large for an int make
        // Integer.parseInt throw NumberFormatException.
        Matcher m = Pattern.compile(key.concat("=(\\d+)")).matcher(text);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }
}
