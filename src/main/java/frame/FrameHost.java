package frame;

import android.view.View;
import android.widget.FrameLayout;

/** Puts a view into its frame. */
public class FrameHost {

    public void attach(View view, FrameLayout frame) {
        frame.addView(view);
    }
}
