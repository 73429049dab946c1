package app.font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;
import androidx.core.provider.FontsContractCompat.FontInfo;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads typefaces for font requests, with a small typeface cache and a single background executor.
 */
public abstract class FontRequestLoader {


    // Lock guarding pendingRequests
    public static final Object lock = new Object();
    /**
     * Cache of recently loaded typefaces, keyed by request token.
     */
    public static final LruCache cache
            = new LruCache(16);

    public static final ThreadPoolExecutor executor;
    static {
        FontThreadFactory threadFactory = new FontThreadFactory();

        // With an unbounded queue the pool never grows beyond one thread, so requests run one at a
        // time in submission order. The idle thread exits after 10 seconds.
        ThreadPoolExecutor defaultExecutor =
                new ThreadPoolExecutor(
                        0 /* corePoolSize */, 1 /* maximumPoolSize */, 10000 /* keepAliveTime */,
                        TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(), threadFactory);
        // Allow threads to be terminated if they are unused.
        defaultExecutor.allowCoreThreadTimeOut(true);
        executor = defaultExecutor;
    }

    public static final SimpleArrayMap pendingRequests
            = new SimpleArrayMap();

    /**
     * Returns the cached typeface for {@code token}, or fetches the fonts and builds one.
     *
     * @param token Cache key.
     * @param style The typeface style.
     * @return The typeface, or a result code on failure.
     */
    public static FontResult fetchTypeface(final String token, Context context,
                                           final FontRequest request, final int style) {
        Typeface cachedTypeface = (Typeface) cache.get(token);
        if (cachedTypeface != null) {
            return new FontResult(cachedTypeface);
        }

        FontFamilyResult result;
        try {
            result = FontsContractCompat.fetchFonts(context, null, request);
        } catch (PackageManager.NameNotFoundException e) {
            // -1 means the provider package could not be found.
            return new FontResult(-1);
        }

        // Derive one result code from the provider status and each font's own code
        int resultCode;
        // Status 1 gives -2 and any other non-zero status gives -3. With status 0, no fonts gives
        // 1; otherwise the first non-zero font code wins, with negatives mapped to -3: codes {0,
        // 2, -1} give 2, and {0, -5} give -3.
        if (result.getStatusCode() == 0) {
            FontInfo[] fonts = result.getFonts();
            resultCode = 1;
            if (fonts != null && fonts.length != 0) {
                resultCode = 0;
                for (int i = 0; i < fonts.length; i++) {
                    int fontResultCode = fonts[i].getResultCode();
                    if (fontResultCode != 0) {
                        resultCode = fontResultCode < 0 ? -3 : fontResultCode;
                        break;
                    }
                }
            }
        } else if (result.getStatusCode() == 1) {
            resultCode = -2;
        } else {
            resultCode = -3;
        }

        if (resultCode != 0) {
            return new FontResult(resultCode);
        }



        // Reached only with code 0, so fonts is non-null and non-empty here.
        Typeface typeface = TypefaceCompat.createFromFontInfo(context, null, result.getFonts(), style);
        if (typeface != null) {
            // Only built typefaces are cached. Failures are not, so the next call with the token
            // asks the provider again.
            cache.put(token, typeface);
            return new FontResult(typeface);
        }

        return new FontResult(-3);
    }
}
