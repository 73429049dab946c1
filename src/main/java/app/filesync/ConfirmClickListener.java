/*
 * Runs the deletion after a clear-records confirmation, with kind 0 for the execution-record file
 * and any other kind for the upload log file. Each branch then re-renders its fragment and shows a
 * toast.
 */
package app.filesync;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final Fragment owner;

    public ConfirmClickListener(int kind, Fragment owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        switch (kind) {
            case 0:
                final ExecutionFragment owner = (ExecutionFragment) this.owner;
                File out = owner.records.execFile;
                try {

                    // A missing file is already empty, and a failed delete is swallowed, so the
                    // list is re-rendered and the toast shown either way.
                    if (out.exists()) out.delete();
                } catch (Exception ignored) {
                }
                owner.renderRecords();
                Toast.makeText(owner.requireContext(), "执行记录已清空", Toast.LENGTH_SHORT).show();
                break;

            default:
                final LogsFragment owner2 = (LogsFragment) this.owner;
                File out2 = owner2.records.uploadsFile;
                try {

                    if (out2.exists()) out2.delete();
                } catch (Exception ignored) {
                }
                owner2.renderLogs();
                Toast.makeText(owner2.requireContext(), "日志记录已清空", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
