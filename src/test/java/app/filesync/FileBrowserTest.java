/*
 * Drives the file browser dialog under Robolectric: each test opens it, waits for the background
 * listing, then reads the adapter's entries, header labels, path and empty text. Dialog buttons
 * and list clicks can start a new load, so each such action is followed by settle() before
 * asserting. sortRules applies SortOrder to a plain list, and names() renders either a browser's
 * entries or a list as one comma-joined string.
 */
package app.filesync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.frwuc.s3fileuploader.MainActivity;
import com.frwuc.s3fileuploader.R;
import java.io.File;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    /**
     * Blocks until an empty task submitted to FileBrowser.BG has run, then drains the main looper
     * so a listing posted back from the background has reached the adapter before the caller
     * asserts.
     */
    static void settle() throws Exception {
        FileBrowser.BG.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String names(Object o) {
        StringBuilder s = new StringBuilder();
        // Accepts a FileBrowser, read through its adapter, or a bare List<FileEntry>; each name
        // gets a trailing comma, so entries sub and A.jpg give "sub,A.jpg," and an empty list
        // gives "".
        for (FileEntry e : o instanceof FileBrowser ? ((FileBrowser) o).adapter.entries : (List<FileEntry>) o) s.append(e.name).append(',');
        return s.toString();
    }

    static void click(AlertDialog d, int which) throws Exception {
        d.getButton(which).performClick();
        settle();
    }

    static FileBrowser browser(AlertDialog d) {
        // The browser is reached only through the dialog's list adapter, which holds a back
        // reference to it.
        return ((EntryAdapter) ((ListView) d.findViewById(R.id.lv_browser)).getAdapter()).browser;
    }

    @Test
    public void localBrowserFromSettings() throws Exception {
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        File dir = act.getCacheDir(), a = new File(dir, "A.jpg"), b = new File(dir, "b.txt");
        new File(dir, "sub").mkdir();
        // The dot-file and the sub directory check that hidden entries are left out and that
        // directories are listed before files.
        new File(dir, ".hidden").createNewFile();
        java.nio.file.Files.write(a.toPath(), new byte[2048]);
        b.createNewFile();
        // b.txt gets the older timestamp (1.0e12 ms against 1.6e12 ms), so time order puts A.jpg
        // first when descending and b.txt first when ascending.
        b.setLastModified(1_000_000_000_000L);
        a.setLastModified(1_600_000_000_000L);
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        act.findViewById(R.id.tab_settings).performClick();
        SettingsFragment sf = (SettingsFragment) act.getSupportFragmentManager().findFragmentById(R.id.main_container);
        sf.localDirInput.setText(dir.getPath());
        sf.browseLocalButton.performClick();
        settle();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        FileBrowser br = browser(dlg);
        // Default order is by name ascending with case ignored (A before b), with the directory
        // first.
        assertEquals("sub,A.jpg,b.txt,", names(br));
        br.sortNameView.performClick();
        assertEquals("名称 ↓", "" + br.sortNameView.getText());
        assertEquals("sub,b.txt,A.jpg,", names(br));
        // The first click on the time header sorts newest first; the second click flips to oldest
        // first.
        br.sortTimeView.performClick();
        assertEquals("sub,A.jpg,b.txt,", names(br));
        br.sortTimeView.performClick();
        assertEquals("sub,b.txt,A.jpg,", names(br));

        br.listView.performItemClick(null, 0, 0);
        settle();
        assertEquals(new File(dir, "sub").getPath(), "" + br.pathView.getText());
        br.upButton.performClick();
        settle();
        assertEquals(dir.getPath(), br.currentPath);

        // Position 2 is A.jpg because the last chosen order, time ascending, still holds after
        // going into sub and back up.
        br.listView.performItemClick(null, 2, 2);
        settle();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("文件信息", "" + ((TextView) info.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        TextView msg = info.findViewById(android.R.id.message);
        String t = "" + msg.getText();
        // 2048 bytes must show as "2 KB", and the date must match DATE_FMT applied to the file's
        // modification time.
        assertTrue(t, t.contains(a.getPath()) && t.contains("2 KB")
                && t.contains(FileBrowser.DATE_FMT.format(a.lastModified())));
        assertTrue(msg.isTextSelectable());
        // The info dialog's positive button copies the bare file name, not its full path, to the
        // clipboard.
        click(info, AlertDialog.BUTTON_POSITIVE);
        assertEquals("A.jpg", "" + act.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        // Confirming the browser writes its current directory back into the settings input.
        click(dlg, AlertDialog.BUTTON_POSITIVE);
        assertEquals(dir.getPath(), "" + sf.localDirInput.getText());
    }

    @Test
    public void refreshVanishedRootAndStaleResult() throws Exception {
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        File dir = act.getCacheDir(), n = new File(dir, "n.txt");
        FileBrowser.openLocalBrowser(act, dir.getPath(), null);
        settle();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        FileBrowser br = browser(dlg);
        // n.txt is created after the first listing, so only the refresh from the neutral button
        // can show it.
        n.createNewFile();
        click(dlg, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("n.txt,", names(br));
        // A result tagged with an older request number (requestCounter - 1) and an empty list must
        // be ignored, leaving the current entries as they are.
        new LoadResultRunnable(br, br.requestCounter - 1, null, new ArrayList<>()).run();
        assertEquals("n.txt,", names(br));
        n.delete();
        // Removing the root itself makes the next refresh fail, and the reason shows in the empty
        // view with the path appended.
        dir.delete();
        click(dlg, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("读取失败：目录不存在：" + dir.getPath(), "" + br.emptyView.getText());

        FileBrowser.openLocalBrowser(act, "/", null);
        settle();
        br = browser((AlertDialog) ShadowDialog.getLatestDialog());
        // At the filesystem root the up button is disabled, and a click on it leaves currentPath
        // unchanged.
        assertFalse(br.upButton.isEnabled());
        br.upButton.performClick();
        assertEquals("/", br.currentPath);
    }

    static FileEntry f(String n, boolean dir, long t) { return new FileEntry(n, n, dir, 0, t); }

    @Test
    public void sortRules() {
        // Trace: NAME_DESC gives directories a,Z then files d,c,B; TIME_DESC sorts files d(7) then
        // B and c (both 5, settled by name); TIME_ASC gives B,c,d. In every case the directories
        // stay first as a,Z, even where TIME_ASC would put Z (time 1) before a (time 9).
        List<FileEntry> l = new ArrayList<>(Arrays.asList(
                f("c", false, 5), f("Z", true, 1), f("a", true, 9), f("B", false, 5), f("d", false, 7)));
        SortOrder.NAME_DESC.sort(l);
        assertEquals("a,Z,d,c,B,", names(l));
        SortOrder.TIME_DESC.sort(l);
        assertEquals("a,Z,d,B,c,", names(l));
        SortOrder.TIME_ASC.sort(l);
        assertEquals("a,Z,B,c,d,", names(l));
    }
}
