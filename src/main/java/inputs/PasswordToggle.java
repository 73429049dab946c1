package inputs;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

/** A password input with a toggle whose label tells what a click will do. */
public class PasswordToggle extends Refresher {
    public final EditText textView;
    public final TextView toggle;

    public PasswordToggle(EditText textView, TextView toggle) {
        this.textView = textView;
        this.toggle = toggle;
    }

    @Override
    public void refresh() {
        boolean masked = textView.getTransformationMethod() instanceof PasswordTransformationMethod;
        toggle.setText(masked ? "显示" : "隐藏");
    }
}
