package app.font;

import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import callback.FontResultListener;
import fontdata.TypefaceHolder;
import frame.FrameHost;
import ui.ViewCallback;

import java.util.concurrent.Callable;

/**
 * Runs one of several small tasks chosen by {@code kind}; kind 2 runs a callable and posts
 * its result back through the given {@link Handler}.
 */
public final class DispatchTask implements Runnable {
    public final Object target;
    public final Object payload;
    public final Object owner;
    public final int kind;

    /**
     * Kind 2 is built as (handler, callable, listener) and the default kind as (frameHost, view,
     * frameLayout).
     */
    public DispatchTask(Object owner, Object target, Object payload, int kind) {

        this.kind = kind;
        this.owner = owner;

        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                final TypefaceHolder holder = (TypefaceHolder) target;
                final Typeface typeface = (Typeface) payload;

                // Nothing happens when the holder has no callback.
                FontRequestCallback callback = holder.mCallback;
                if (callback != null) {
                    callback.onTypefaceRetrieved(typeface);
                    break;
                }
                break;
            case 1:
                FontResultListener listener = (FontResultListener) target;
                listener.onResult(payload);
                break;
            case 2:
                final Callable<?> callable = (Callable<?>) target;
                final FontResultListener reply = (FontResultListener) payload;

                final Handler callerThreadHandler = (Handler) owner;

                Object result = null;
                try {
                    result = callable.call();
                } catch (Exception e) { /* Empty body */ }

                // Kind 1 calls reply.onResult(result) on the handler's thread. A callable that
                // throws delivers null.
                callerThreadHandler.post(new DispatchTask(this, reply, result, 1));
                break;
            case 3:
                View child = (View) payload;
                if (child != null) {
                    ((ViewCallback) owner).getClass();
                }
                break;
            default:
                View view = (View) target;
                FrameLayout viewRoot = (FrameLayout) payload;

                FrameHost frameHost = (FrameHost) owner;
                frameHost.attach(view,viewRoot);
                break;
        }





    }
}
