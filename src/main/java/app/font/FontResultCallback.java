/*
 * Delivers a FontResult in one of two ways. Kind 0 hands it to a TypefaceHolder and swaps a null
 * result for a FontResult with code -3. Any other kind treats the target as a request token. It
 * takes that token's listener list out of FontRequestLoader.pendingRequests and passes the result
 * to each listener.
 */
package app.font;

import androidx.collection.SimpleArrayMap;

import callback.FontResultListener;
import fontdata.TypefaceHolder;

import java.util.ArrayList;

public final class FontResultCallback implements FontResultListener {
    public final Object target;
    public final int kind;

    public FontResultCallback(int kind, Object target) {

        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onResult(Object value) {
        // The value is cast, so callers must pass a FontResult or null.
        deliver((FontResult)value);
    }

    public final void deliver(FontResult result) {
        switch (kind) {
            case 0:
                FontResult fontResult = (result == null
                        ? new FontResult(-3)
                        : result);

                ((TypefaceHolder) target).onTypefaceResult(fontResult);
                break;
            default:
                ArrayList<FontResultListener> listeners;
                // Lookup and removal happen together under the shared lock. That way, one delivery
                // claims the list, and listeners added later start a new list.
                synchronized (FontRequestLoader.lock) {
                    SimpleArrayMap pendingReplies
                            = FontRequestLoader.pendingRequests;
                    listeners = (ArrayList<FontResultListener>) pendingReplies.getOrDefault((String)target,null);

                    // With no list, either the token was never registered or another delivery has
                    // already claimed it, so nothing is delivered.
                    if (listeners == null) {
                        return;
                    }
                    pendingReplies.remove((String)target);
                }

                // deliver result to registered listeners
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onResult(result);
                }
        }

    }
}
