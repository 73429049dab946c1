/*
 * Checks the cloud side of the folder browser in three ways. A Robolectric run of the Settings tab
 * browses StubCloud's folder tree. A fake HTTPS list endpoint records each request to test the
 * signing fallback and marker paging. StorageApi.errorMessage is checked for the text it gives
 * each status.
 */
package app.filesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.frwuc.s3fileuploader.MainActivity;
import com.frwuc.s3fileuploader.R;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import qiniustub.StubCloud;

@RunWith(RobolectricTestRunner.class)
public class CloudBrowseTest {

    static AlertDialog load() throws Exception {
        // Waits on an empty task sent to FileBrowser.BG, idles the main looper so posted results
        // reach the dialog, then returns the newest dialog.
        FileBrowser.BG.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void browseCloudListsAllPagesAndReturnsChosenPrefix() throws Exception {
        File dir = new File(StubCloud.start(), "photos");
        new File(dir, "2024").mkdirs();
        new File(dir, "2025").mkdirs();
        new File(dir, "2024/x").createNewFile();
        new File(dir, "2025/x").createNewFile();
        // 1200 files is more than the limit=1000 in the signed list query below, so the listing
        // has to follow markers across pages; each file's size and time encode its index.
        for (int i = 0; i < 1200; i++) {
            File f = new File(dir, "f" + i);
            Files.write(f.toPath(), new byte[i % 7]);
            f.setLastModified(1700000000000L + i * 1000L);
        }
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.tab_settings).performClick();
        ((TextView) activity.findViewById(R.id.et_access_key)).setText(StubCloud.AK);
        ((TextView) activity.findViewById(R.id.et_secret_key)).setText(StubCloud.SK);
        ((TextView) activity.findViewById(R.id.et_bucket)).setText(StubCloud.BUCKET);
        TextView cloudDir = activity.findViewById(R.id.et_qiniu_dir);
        cloudDir.setText("photos");
        activity.findViewById(R.id.btn_browse_cloud).performClick();

        AlertDialog dialog = load();
        ListView list = dialog.findViewById(R.id.lv_browser);
        List<FileEntry> entries = ((EntryAdapter) list.getAdapter()).entries;
        // Two prefixes plus 1200 files give 1202 rows, with the prefixes first in name order.
        assertEquals(1202, entries.size());
        assertEquals("2024/2025", entries.get(0).name + "/" + entries.get(1).name);
        for (FileEntry e : entries.subList(2, 1202)) {
            // For f17, i is 17, so the size is 17 % 7 = 3 and lastModified is 1700000000000 +
            // 17000.
            int i = Integer.parseInt(e.name.substring(1));
            assertEquals(i % 7, e.size);
            assertEquals(1700000000000L + i * 1000L, e.lastModified);
        }

        // Clicking row 0 (2024) leads to another load; confirming that dialog writes photos/2024
        // into the cloud folder input.
        list.performItemClick(null, 0, 0);
        load().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("photos/2024", cloudDir.getText().toString());
    }

    /** Requests seen by listFake's server: Qiniu signing text|Authorization. */
    static final List<String> requests = new ArrayList<>();

    /** Lists via a server rejecting "Qiniu " tokens and answering each page with marker "m". */
    static List<FileEntry> listFake() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(StubCloud.ROOT.getParent() + "/server.p12"), pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port; its number goes into the StorageApi cache
        // below.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            Headers h = ex.getRequestHeaders();
            String auth = h.getFirst("Authorization");
            // Logs the method, URI, Host and X-Qiniu-Date laid out as the signing text, then | and
            // the Authorization value, so tests can re-sign the first part.
            requests.add("GET " + ex.getRequestURI() + "\nHost: " + h.getFirst("Host")
                    + "\nX-Qiniu-Date: " + h.getFirst("X-Qiniu-Date") + "\n\n|" + auth);
            // Tokens starting with "Qiniu " get 401 and {}; all others get 200 with one key and
            // marker m, so every page repeats the same marker.
            boolean reject = auth.startsWith("Qiniu ");
            byte[] body = (reject ? "{}" : "{\"marker\":\"m\",\"items\":[{\"key\":\"k\"}]}").getBytes();
            ex.sendResponseHeaders(reject ? 401 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        requests.clear();
        // The cache entry for ak@b points the listing at this server's port.
        StorageApi.cache.put("ak@b", "rsf.qbox.me:" + server.getAddress().getPort());
        try {
            return new FileBrowser(null, 2, null, "ak", "sk", "b", "").listEntries("");
        } finally {
            server.stop(0);
        }
    }

    /**
     * Uses the same HMAC-SHA1 under sk as the client, encoded as base64url with padding.
     */
    static String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("sk".getBytes(), "HmacSHA1"));
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes()));
    }

    @Test
    public void listRetriesWithLegacySignatureAndStopsWhenMarkerRepeats() throws Exception {
        // Request 0 (Qiniu) gets 401, and request 1 (QBox) gets page one with marker m. Request 2
        // (Qiniu, marker=m) gets 401, and request 3 gets page two. Its marker repeats, so the
        // listing stops with two entries after four requests.
        assertEquals(2, listFake().size());
        assertEquals(4, requests.size());
        // The legacy signing text is the path and query followed by a newline.
        assertTrue(requests.get(1).endsWith("|QBox ak:" + sign("/list?bucket=b&delimiter=%2F&limit=1000\n")));
        String[] page2 = requests.get(2).split("\\|");
        assertTrue(page2[0].startsWith("GET /list?bucket=b&delimiter=%2F&limit=1000&marker=m\nHost: rsf.qbox.me:"));
        // The newer signature covers the whole recorded head, including the date and the blank
        // line.
        assertEquals("Qiniu ak:" + sign(page2[0]), page2[1]);
    }

    @Test
    public void errorMessageExplainsEachStatus() {
        String err = "{\"error\":\"e\"}";
        assertTrue(StorageApi.errorMessage(401, err).matches("管理凭证校验失败.*服务器返回：e"));
        assertTrue(StorageApi.errorMessage(403, null).matches("没有该空间的操作权限.*服务器返回：无返回内容"));
        // Leading blanks are trimmed, and a 200-character body is cut to 120 plus an ellipsis; an
        // unlisted status such as 409 gives just the error field.
        assertEquals("空间不存在：<html>", StorageApi.errorMessage(404, "  <html>"));
        assertEquals("请求参数有误：" + "x".repeat(120) + "...", StorageApi.errorMessage(400, "x".repeat(200)));
        assertEquals("空间不存在（当前区域查不到该 Bucket）：{}", StorageApi.errorMessage(631, "{}"));
        assertEquals("七牛服务暂时不可用，稍后再试。服务器返回：e", StorageApi.errorMessage(502, err));
        assertEquals("e", StorageApi.errorMessage(409, err));
    }
}
