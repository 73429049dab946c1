/*
 * Appends pipe-separated, timestamped lines to two files in the app's private files folder: one
 * for per-file upload results and one for run messages and summaries. It also reads back the most
 * recent lines for display. Field text is escaped and length-capped before writing, and write
 * errors are silently dropped.
 */
package app.filesync;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public final class UploadLog {

    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    public final File uploadsFile;
    public final File execFile;

    public UploadLog(Context context) {
        uploadsFile = new File(context.getFilesDir(), "uploads.log");
        execFile = new File(context.getFilesDir(), "exec.log");
    }

    public final void logSuccess(String path, String cloudKey, String link) {
        append(uploadsFile, now() + " | 成功 | " + escape(path) + " | " + escape(cloudKey) + " | " + escape(link));
    }

    public final void logFailure(String path, int status, String error) {
        append(uploadsFile, now() + " | 失败 | " + escape(path) + " | code=" + status + " | " + escape(error));
    }

    public final void logInfo(String msg) {
        append(execFile, now() + " | 日志 | " + escape(msg));
    }

    public final void logSummary(int success, int failed, int skipped) {
        append(execFile, now() + " | 完成 | 成功=" + success + " 失败=" + failed + " 跳过=" + skipped);
    }

    public static void append(File file, String line) {
        // Each call opens the file in append mode and closes it again, so nothing stays open
        // between calls, and each line ends with a newline.
        try (FileWriter fw = new FileWriter(file, true)) {
            fw.write(line + "\n");
        } catch (IOException ignored) {
        }
    }

    /** 读取最近 200 条非空记录，最新的在前。 */
    public static ArrayList<String> readRecent(File file) {
        ArrayList<String> lines = new ArrayList<>();
        if (!file.exists()) return lines;
        LinkedList<String> buf = new LinkedList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    buf.add(line);
                    if (buf.size() > 200) buf.removeFirst();
                }
            }
        } catch (IOException ignored) {
        }
        lines.addAll(buf);
        Collections.reverse(lines);
        return lines;
    }

    public static String now() { return timeFormat.format(new Date()); }

    public static String escape(String s) {
        if (s == null) return "";
        // Backslashes are doubled first, so the backslashes added for newline, pipe and carriage
        // return are not doubled again; a literal pipe becomes "\|" and cannot split a field.
        String v = s.replace("\\","\\\\").replace("\n","\\n").replace("|","\\|").replace("\r","\\r");
        // Text longer than 4096 characters is cut to 4096 and marked with "...".
        if (v.length() > 4096) v = v.substring(0, 4096) + "...";
        return v;
    }
}
