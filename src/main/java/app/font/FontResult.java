package app.font;

import android.graphics.Typeface;

/** A font request's outcome: the typeface, or a code (0 only with a typeface). */
public final class FontResult {
    public final Typeface typeface;
    public final int code;

    public FontResult(Typeface typeface) {
        this.typeface = typeface;
        this.code = 0;
    }

    public FontResult(int code) {
        this.typeface = null;
        this.code = code;
    }
}
