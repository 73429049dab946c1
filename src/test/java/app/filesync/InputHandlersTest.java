/*
 * Checks listeners that act on text inputs and a check box: ActionClickListener2 behaves according
 * to the integer passed with its target, and AutoSyncListener passes box changes on to the chip.
 * Each test wires a listener onto views, fires it with performClick or setChecked, then reads back
 * text, visibility or the transformation method.
 */
package app.filesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.chip.Chip;

import inputs.InputHolder;
import inputs.PasswordToggle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputHandlersTest {
    /**
     * JUnit builds a new instance for each test, so edit and clear start fresh every time.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final EditText edit = new EditText(context);
    private final View clear = new View(context);

    @Test
    public void clearButtonEmptiesTheInputAndHides() {
        edit.setText("abc");
        clear.setOnClickListener(new ActionClickListener2(3, new InputHolder(edit, clear)));
        clear.performClick();
        assertEquals("", edit.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void noEditTextDoesNothingAndKindFourRefreshes() {
        // With no EditText in the holder the click changes nothing, so the clear view stays
        // visible.
        clear.setOnClickListener(new ActionClickListener2(3, new InputHolder(null, clear)));
        clear.performClick();
        assertEquals(View.VISIBLE, clear.getVisibility());
        edit.setText("x");
        clear.setVisibility(View.GONE);
        // The input holds "x" and the clear view is hidden; this click must make it visible again
        // because the input is not empty.
        clear.setOnClickListener(new ActionClickListener2(4, new InputHolder(edit, clear)));
        clear.performClick();
        assertEquals(View.VISIBLE, clear.getVisibility());
    }

    @Test
    public void toggleMasksAndUnmasksKeepingTheCursor() {
        TextView label = new TextView(context);
        label.setOnClickListener(new ActionClickListener2(5, new PasswordToggle(edit, label)));
        edit.setText("secret");
        edit.setSelection(3);
        // The first click masks the input while keeping the cursor at 3; the label then offers the
        // opposite action, "显示" when masked and "隐藏" when shown.
        label.performClick();
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(3, edit.getSelectionEnd());
        assertEquals("显示", label.getText().toString());
        label.performClick();
        assertEquals(null, edit.getTransformationMethod());
        assertEquals(3, edit.getSelectionEnd());
        assertEquals("隐藏", label.getText().toString());
    }

    @Test
    public void chipKindForwardsToTheChipsListenerWhenSet() {
        Chip chip = new Chip();
        CheckBox box = new CheckBox(context);
        boolean[] seen = {false};
        // The lambda put in chip.i records true only if it is called with this exact box and a
        // checked state of true.
        chip.i = (button, checked) -> seen[0] = button == box && checked;
        box.setOnCheckedChangeListener(new AutoSyncListener(1, chip));
        box.setChecked(true);
        assertTrue(seen[0]);
        chip.i = null;
        // With chip.i null the change has no target, and the test passes as long as nothing is
        // thrown.
        box.setChecked(false); // nothing to forward to: no throw
    }
}
