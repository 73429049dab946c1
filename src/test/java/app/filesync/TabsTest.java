/*
 * Fills UploadLog before a tab is opened, then checks how the execution, logs and about tabs
 * render the stored lines: row text in list order, badge drawables, counters and link intents.
 * clear() walks each tab's confirm dialog, and renderersParsing writes raw lines with
 * UploadLog.append to see which formats are shown and which are dropped.
 */
package app.filesync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.frwuc.s3fileuploader.MainActivity;
import com.frwuc.s3fileuploader.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    MainActivity act = Robolectric.setupActivity(MainActivity.class);
    /**
     * Writes to the same app storage the tabs read, so each tab sees whatever was logged before it
     * is opened.
     */
    UploadLog log = new UploadLog(act);

    View tab(int id) {
        act.findViewById(id).performClick();
        return act.findViewById(R.id.main_container);
    }

    static String text(View v, int... ids) {
        String s = "";
        // With several ids each text gets a trailing space, e.g. stats gives "2 4 2 3 "; with one
        // id the text comes back alone.
        for (int id : ids) s += ((TextView) v.findViewById(id)).getText() + (ids.length > 1 ? " " : "");
        return s;
    }

    static String stats(View v) {
        return text(v, R.id.tv_stat_runs, R.id.tv_stat_success, R.id.tv_stat_fail, R.id.tv_stat_skip);
    }

    static int badge(View row) {
        // The resource the badge background was loaded from tells which badge a row shows.
        return shadowOf(row.findViewById(R.id.tv_exec_badge).getBackground()).getCreatedFromResId();
    }

    void clear(View v, int button, LinearLayout list) {
        // The negative button must leave the rows in place, which the nonempty check at the top of
        // the second pass confirms; only the positive button clears them.
        for (int which : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            assertTrue(list.getChildCount() > 0);
            v.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void executionTab() {
        log.logSummary(3, 0, 0);
        log.logInfo("x");
        log.logSummary(1, 2, 3);
        View v = tab(R.id.tab_exec);
        LinearLayout l = v.findViewById(R.id.container_exec_list);
        // Rows are newest first; the stats give 2 runs (the info line is not counted), 4 successes
        // (3 + 1), 2 failures and 3 skips.
        assertEquals("成功 1 · 失败 2 · 跳过 3;x;成功 3 · 失败 0 · 跳过 0;", rows(l, R.id.tv_exec_detail));
        assertEquals(R.drawable.bg_badge_ok, badge(l.getChildAt(0)));
        assertEquals("2 4 2 3 ", stats(v));
        clear(v, R.id.btn_clear_exec, l);
        assertTrue(v.findViewById(R.id.tv_exec_empty).isShown());
        assertEquals("0 0 0 0 ", stats(v));
    }

    @Test
    public void logsTab() {
        log.logSuccess("/s/a.jpg", "p/a.jpg", "http://cdn/p/a.jpg");
        log.logFailure("/s/b.jpg", 401, "bad token");
        View v = tab(R.id.tab_logs);
        LinearLayout l = v.findViewById(R.id.container_log_list);
        assertEquals("共 2 条 · 成功 1 · 失败 1 · 最新在前", text(v, R.id.tv_logs_hint));
        // The failure row is newest and has no URL, so its URL view is hidden and shows as "-".
        assertEquals("-;http://cdn/p/a.jpg;", rows(l, R.id.tv_log_url));
        clear(v, R.id.btn_clear_logs, l);
        assertTrue(v.findViewById(R.id.tv_logs_empty).isShown());
    }

    @Test
    public void aboutTab() {
        View v = tab(R.id.tab_about);
        assertEquals("当前版本：v1.0", text(v, R.id.tv_about_version));
        for (int id : new int[]{R.id.tv_about_github, R.id.tv_about_gitee, R.id.tv_about_email}) {
            v.findViewById(id).performClick();
            Intent i = shadowOf(act).getNextStartedActivity();
            boolean mail = id == R.id.tv_about_email;
            // Each link opens its own shown text, with the email link prefixed by "mailto:" and
            // sent with ACTION_SENDTO.
            assertEquals((mail ? "mailto:" : "") + text(v, id), i.getDataString());
            assertEquals(mail ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, i.getAction());
        }
    }

    static String rows(LinearLayout l, int id) {
        String s = "";
        for (int i = 0; i < l.getChildCount(); i++) {
            View r = l.getChildAt(i);
            // Hidden views show as "-", so a row whose field is not displayed still takes one
            // slot.
            s += (r.findViewById(id).isShown() ? text(r, id) : "-") + ";";
        }
        return s;
    }

    @Test
    public void renderersParsing() {
        for (String s : new String[]{"x", "t1 | 日志 | a | b", "t2 | 完成 | 失败=4", "t3 | 完成 | none"})
            UploadLog.append(log.execFile, s);
        for (String s : new String[]{"x | 成功 | n", "t4 | 成功 | n1 | k1", "t5 | 成功 | n2 | k2 | bucket",
                "t6 | 成功 | n3 | k3 | http://h/x | y", "t7 | 失败 | n4 | code=1 | e | f"})
            UploadLog.append(log.uploadsFile, s);
        View v = tab(R.id.tab_exec);
        LinearLayout l = v.findViewById(R.id.container_exec_list);
        assertEquals("none;失败 4;a | b;", rows(l, R.id.tv_exec_detail));
        // The "日志" row is third, the oldest, and gets the info badge.
        assertEquals(R.drawable.bg_badge_info, badge(l.getChildAt(2)));
        assertEquals("2 0 4 0 ", stats(v));
        v = tab(R.id.tab_logs);
        l = v.findViewById(R.id.container_log_list);
        assertEquals("共 4 条 · 成功 3 · 失败 1 · 最新在前", text(v, R.id.tv_logs_hint));
        assertEquals("t7 · code=1 · e | f;t6 · 云端：k3;t5 · 云端：k2;t4 · 云端：k1;", rows(l, R.id.tv_log_meta));
        assertEquals("-;http://h/x | y;-;-;", rows(l, R.id.tv_log_url));
    }
}
