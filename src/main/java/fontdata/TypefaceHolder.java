package fontdata;

import android.os.Handler;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import app.font.DispatchTask;
import app.font.FontResult;

/** A font request's callback and the handler it is called on. */
public final class TypefaceHolder {
    public final FontRequestCallback mCallback;
    public final Handler mHandler;

    public TypefaceHolder(FontRequestCallback callback, Handler handler) {
        this.mCallback = callback;
        this.mHandler = handler;
    }

    /** Hands the typeface to the callback, or the failure code, on the handler's thread. */
    public void onTypefaceResult(FontResult result) {
        if (result.code == 0) {
            mHandler.post(new DispatchTask(null, this, result.typeface, 0));
        } else {
            mHandler.post(() -> mCallback.onTypefaceRequestFailed(result.code));
        }
    }
}
