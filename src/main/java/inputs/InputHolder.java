package inputs;

import android.view.View;
import android.widget.EditText;

/** An input with a clear button that shows only while the input holds text. */
public class InputHolder extends Refresher {
    public final EditText editText;
    public final View clearButton;

    public InputHolder(EditText editText, View clearButton) {
        this.editText = editText;
        this.clearButton = clearButton;
    }

    @Override
    public void refresh() {
        clearButton.setVisibility(editText != null && editText.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
