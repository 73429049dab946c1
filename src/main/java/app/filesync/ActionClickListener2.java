/*
 * Handles clicks for several unrelated buttons, choosing the action from kind and casting target
 * to the type that action needs, so a kind paired with the wrong target fails with a
 * ClassCastException. Kinds 0 and 1 open clear-records confirmations whose positive button passes
 * the same kind to ConfirmClickListener. Kind 3 empties an input, kind 4 refreshes, and any other
 * kind toggles password visibility.
 */
package app.filesync;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

import inputs.InputHolder;
import inputs.PasswordToggle;
import inputs.Refresher;
import androidx.appcompat.app.AlertDialog;

public final class ActionClickListener2 implements View.OnClickListener {

    /**
     * Chooses the branch in onClick: 0 execution records, 1 logs, 2, 3 clearing an input, 4
     * refresh, anything else the password toggle.
     */
    public final int kind;

    public final Object target;

    public ActionClickListener2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                final ExecutionFragment owner = (ExecutionFragment) target;
                AlertDialog.Builder b = new AlertDialog.Builder(owner.requireContext());
                b.setTitle("清空执行记录");
                b.setMessage("将删除全部执行记录，此操作不可恢复。日志记录不受影响。");
                b.setNegativeButton("取消", null);
                // Kind 0 here matches case 0 of ConfirmClickListener, which deletes the execution
                // file; the negative button only closes the dialog.
                b.setPositiveButton("清空", new ConfirmClickListener(0, owner));
                b.create().show();
                break;

            case 1:
                final LogsFragment owner3 = (LogsFragment) target;
                AlertDialog.Builder b3 = new AlertDialog.Builder(owner3.requireContext());
                b3.setTitle("清空日志记录");
                b3.setMessage("将删除全部逐文件上传明细，此操作不可恢复。执行记录不受影响。");
                b3.setNegativeButton("取消", null);
                b3.setPositiveButton("清空", new ConfirmClickListener(1, owner3));
                b3.create().show();
                break;

            case 2:
                final com.google.android.material.datepicker.n_2 owner2 =
                        (com.google.android.material.datepicker.n_2) target;
                owner2.P();
                throw null;

            case 3:
                final InputHolder holder = (InputHolder) target;
                if (holder.editText != null) {
                    Editable text = holder.editText.getText();
                    if (text != null) text.clear();
                    holder.refresh();
                }
                break;

            case 4:
                ((Refresher) target).refresh();
                break;

            default:
                final PasswordToggle holder2 = (PasswordToggle) target;
                if (holder2.textView == null) break;
                // Swapping the transformation method moves the cursor, so its position is saved
                // here and restored below; -1 (no selection) is not restored.
                int start0 = holder2.textView.getSelectionEnd();
                boolean isHidden = holder2.textView.getTransformationMethod()
                        instanceof PasswordTransformationMethod;
                holder2.textView.setTransformationMethod(isHidden
                        ? null
                        : PasswordTransformationMethod.getInstance());
                if (start0 >= 0) holder2.textView.setSelection(start0);
                holder2.refresh();
                break;
        }
    }
}
