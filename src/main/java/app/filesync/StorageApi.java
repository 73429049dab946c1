/*
 * Static helpers for calling the Qiniu storage HTTP API directly. isQiniuHost checks a host's
 * syntax and matches it against a fixed list of domain suffixes. listObjects sends a GET to /list
 * built by buildGetRequest and reads the reply through readBody. errorMessage turns a status and
 * body into a user-facing message. The other helpers shorten text, test for blank values, parse
 * JSON or throw IOException, and strip a key prefix and trailing slashes.
 */
package app.filesync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import common.CloudResponse;

public abstract class StorageApi {

    public static final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    public static boolean isQiniuHost(String host) {
        boolean ok;
        if (host == null) {
            return false;
        }
        // Example: " Up.Qiniu.com " becomes "up.qiniu.com", passes the character check and then
        // matches the suffix qiniu.com.
        String key = host.trim().toLowerCase(Locale.US);
        if (key.isEmpty() || key.length() > 253) {
            ok = false;
        } else {
            // The pattern allows lowercase letters, digits, dots and hyphens, with a letter or
            // digit at both ends. Rejecting ".." rules out empty labels between dots.
            ok = !key.contains("..") && key.matches("[a-z0-9]([a-z0-9.-]*[a-z0-9])?");
        }
        if (ok) {
            String[] cloudSuffixes = new String[]{"qbox.me", "qiniuio.com", "qiniucn.com", "qiniu.com", "qiniuapi.com"};
            for (String cloudSuffix : cloudSuffixes) {
                // Requiring an exact match or a leading dot keeps names such as "xqiniu.com" from
                // matching qiniu.com.
                if (key.equals(cloudSuffix) || key.endsWith("." + cloudSuffix)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public static CloudResponse listObjects(String host, String query, String accessToken, String qiniuDate) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = buildGetRequest(host, "/list", query, accessToken, qiniuDate);
            int status = connection.getResponseCode();
            // Non-200 replies are read from the error stream so their body can still reach
            // errorMessage. readBody returns "" when that stream is null.
            String body = readBody(status == 200 ? connection.getInputStream() : connection.getErrorStream());
            return new CloudResponse(status, body);
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection even when reading the body
                // throws.
                connection.disconnect();
            }
        }
    }

    public static String errorMessage(int status, String body) {
        String raw;
        if (body == null || body.isEmpty()) {
            raw = "无返回内容";
        } else {
            try {
                // The JSON "error" field is preferred. If it is missing or empty, or the body is
                // not JSON, the abbreviated body is used instead.
                raw = new JSONObject(body).optString("error", "");
                if (raw.isEmpty()) {
                    raw = abbreviate(body);
                }
            } catch (Exception e) {
                raw = abbreviate(body);
            }
        }
        if (status == 401) {
            return "管理凭证校验失败，请到七牛控制台「密钥管理」确认 AK / SK 是否有效（若最近更换过 SK，需到设置页重新粘贴并保存）。服务器返回：" + raw;
        }
        if (status == 403) {
            return "没有该空间的操作权限，请检查 Bucket 是否属于此账号。服务器返回：" + raw;
        }
        if (status == 404) {
            return "空间不存在：" + raw;
        }
        if (status == 400) {
            return "请求参数有误：" + raw;
        }
        if (status == 631) {
            return "空间不存在（当前区域查不到该 Bucket）：" + raw;
        }
        // Any other code, including 2xx and 3xx, returns only the raw text, with no prefix.
        return status >= 500 ? "七牛服务暂时不可用，稍后再试。服务器返回：" + raw : raw;
    }

    public static HttpURLConnection buildGetRequest(String host, String path, String query, String accessToken, String qiniuDate) throws IOException {
        URL url = new URL("https://" + host + path + (query.isEmpty() ? "" : "?".concat(query)));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // Redirects are not followed, so a 3xx reply comes back to the caller as its own status.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        if (accessToken != null) {
            connection.setRequestProperty("Authorization", accessToken);
        }
        if (qiniuDate != null) {
            connection.setRequestProperty("X-Qiniu-Date", qiniuDate);
        }
        return connection;
    }

    public static String abbreviate(String s) {
        if (s == null) {
            return "";
        }
        String s2 = s.trim();
        // Example: a 200-character body becomes its first 120 characters plus "...", 123
        // characters in all.
        return s2.length() > 120 ? s2.substring(0, 120) + "..." : s2;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static JSONObject parseJsonOrThrow(String str) throws IOException {
        try {
            return new JSONObject(str);
        } catch (Exception e) {
            throw new IOException("云端返回内容无法解析：" + abbreviate(str), e);
        }
    }

    // 逐块读取响应体，超过 8 MB 即中止
    public static String readBody(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        String body;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int total = 0;
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                total += n;
                // The running total is checked before each chunk is written, so the buffer never
                // grows past 8388608 bytes.
                if (total > 8388608) {
                    throw new IOException("云端响应超过 8 MB，已中止读取");
                }
                byteArrayOutputStream.write(buffer, 0, n);
            }
            body = byteArrayOutputStream.toString("UTF-8");
        } catch (Throwable e) {
            // On any failure the stream is closed before rethrowing. A close error is added as
            // suppressed, so the original cause stays the one thrown.
            try {
                inputStream.close();
            } catch (Throwable closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
        inputStream.close();
        return body;
    }

    public static String trimKeyPrefix(String value, String prefix) {
        if (value == null) {
            return "";
        }
        // Example: value "photos/trip//" with prefix "photos/" first becomes "trip//" and then
        // "trip". An empty prefix skips the stripping step.
        if (!prefix.isEmpty() && value.startsWith(prefix)) {
            value = value.substring(prefix.length());
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }
}
