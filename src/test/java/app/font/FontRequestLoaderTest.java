/*
 * Checks FontRequestLoader's fetching against FontStubProvider, which is installed before each
 * fetch and configured through its codes field. A DispatchTask runs a fetch on the loader's
 * executor and hands the FontResult to a FontResultCallback, which delivers it to the
 * TypefaceHolder's callback through the main handler; the test records every delivery in got.
 * Results are cached per token, and waiting listeners are kept in pendingRequests under their
 * token.
 */
package app.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import callback.FontResultListener;
import fontdata.TypefaceHolder;
import fontstub.FontStubProvider;
import frame.FrameHost;

@RunWith(RobolectricTestRunner.class)
public class FontRequestLoaderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Object> got = new ArrayList<>();
    /**
     * The callback records a typeface or a failure code in got, so tests can assert both the
     * values and their order.
     */
    private final TypefaceHolder holder = new TypefaceHolder(new FontRequestCallback() {
        @Override public void onTypefaceRetrieved(Typeface t) { got.add(t); }
        @Override public void onTypefaceRequestFailed(int reason) { got.add(reason); }
    }, main);

    private int code(String token, FontRequest request) {
        return FontRequestLoader.fetchTypeface(token, ctx, request, Typeface.NORMAL).code;
    }

    @Test
    public void fetchesOnFontThreadDeliversOnMainThenCaches() throws Exception {
        FontStubProvider.install();
        String[] thread = new String[1];
        Callable<FontResult> fetch = () -> {
            thread[0] = Thread.currentThread().getName();
            return FontRequestLoader.fetchTypeface("job", ctx, FontStubProvider.request("DejaVu"), Typeface.NORMAL);
        };
        FontRequestLoader.executor.execute(new DispatchTask(main, fetch, new FontResultCallback(0, holder), 2));
        // Waiting for an empty task lets the fetch finish, but delivery is still queued on the
        // main looper.
        FontRequestLoader.executor.submit(() -> { }).get();
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fonts-androidx", thread[0]);
        assertEquals(1, got.size());
        assertNotNull(got.get(0));
        FontResult again = FontRequestLoader.fetchTypeface("job", ctx, FontStubProvider.request("DejaVu"), Typeface.NORMAL);
        // A second fetch under the same token returns the cached typeface without querying the
        // provider again.
        assertSame(got.get(0), again.typeface);
        assertEquals(1, FontStubProvider.queries);
    }

    @Test
    public void mapsProviderAndFontCodesAndHandsFailuresToCallback() {
        FontRequest request = FontStubProvider.request("DejaVu");
        // Installing with this byte array makes the fetch fail with -2.
        FontStubProvider.install(new byte[] {1});
        assertEquals(-2, code("certs", request));
        FontStubProvider.install();
        // With codes {0, 2, -1} the result is 2, the first nonzero code; {0, -5} gives -3 and an
        // empty array gives 1.
        FontStubProvider.codes = new int[] {0, 2, -1};
        assertEquals(2, code("first", request));
        FontStubProvider.codes = new int[] {0, -5};
        assertEquals(-3, code("negative", request));
        FontStubProvider.codes = new int[0];
        assertEquals(1, code("none", request));
        FontStubProvider.codes = new int[] {0};
        assertNotNull(FontRequestLoader.fetchTypeface("negative", ctx, request, Typeface.NORMAL).typeface);
        // The count of 4 matches the four fetches since the plain install: the token that failed
        // is queried again instead of coming from the cache.
        assertEquals(4, FontStubProvider.queries);
        FontResult unknown = FontRequestLoader.fetchTypeface("pkg", ctx,
                new FontRequest(FontStubProvider.AUTHORITY, "other.fonts", "DejaVu", request.getCertificates()), 0);
        assertEquals(-1, unknown.code);

        new FontResultCallback(0, holder).onResult(unknown);
        // An exception thrown by the fetch reaches the callback as -3; like the -1 above, it is
        // held until the main looper runs.
        new DispatchTask(main, (Callable<FontResult>) () -> { throw new IllegalStateException(); },
                new FontResultCallback(0, holder), 2).run();
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(-1, -3), got);
    }

    @Test
    public void deliversOnceToEveryWaitingListener() {
        List<Object> a = new ArrayList<>();
        List<Object> b = new ArrayList<>();
        // Two listeners wait under the same token; one result must reach both, and the entry is
        // then removed.
        FontRequestLoader.pendingRequests.put("wait", new ArrayList<FontResultListener>(Arrays.asList(a::add, b::add)));
        FontResult first = new FontResult(-2);
        new FontResultCallback(1, "wait").onResult(first);
        // A later result for the same token finds no listeners and reaches neither list.
        new FontResultCallback(1, "wait").onResult(new FontResult(-3));
        assertEquals(Arrays.asList(first), a);
        assertEquals(Arrays.asList(first), b);
        assertNull(FontRequestLoader.pendingRequests.get("wait"));
    }

    @Test
    public void attachesViewToFrameThroughFrameHost() {
        FrameLayout frame = new FrameLayout(ctx);
        TextView view = new TextView(ctx);
        // Running this DispatchTask directly adds the view to the frame.
        new DispatchTask(new FrameHost(), view, frame, 4).run();
        assertSame(frame, view.getParent());
    }
}
