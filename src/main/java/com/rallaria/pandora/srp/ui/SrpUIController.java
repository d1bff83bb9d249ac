/*
 * One shared instance tracks the current panel, the expand dialog and the listener.
 * ScreenRecordAssistant reads the recording status through getRecordDialog, so dismissing the
 * panel also drops that status.
 */
package com.rallaria.pandora.srp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.pandora.srp.ui.dialog.RecordDialog;
import com.rallaria.pandora.srp.ui.dialog.RecordDialogUI;
import com.rallaria.pandora.srp.util.ResUtil;

/**
 * Shows and hides the record panel and the expand dialog (which starts a recording).
 */
public class SrpUIController {

    private static final SrpUIController sInstance = new SrpUIController();

    private RecordDialog mRecordDialog;
    private AlertDialog mExpandDialog;
    private RecordDialogUI.RecordStatusDialogListener mListener;

    public static SrpUIController getInstance() {
        return sInstance;
    }

    public RecordDialog getRecordDialog() {
        return mRecordDialog;
    }

    /** Shows the panel of this activity unless the expand dialog is up; a panel is made for each showing after a dismissal. */
    public void showRecordDialog(Activity activity, RecordDialogUI.RecordStatusDialogListener listener) {
        // Stored before the early return so the expand dialog's dismiss listener can reuse it.
        mListener = listener;
        // A finishing activity gets no panel, and none shows over the expand dialog.
        if (activity.isFinishing() || (mExpandDialog != null && mExpandDialog.isShowing())) return;
        // A panel built for another activity is replaced, not reused.
        if (mRecordDialog == null || mRecordDialog.getOwnerActivity() != activity) {
            mRecordDialog = new RecordDialog(activity, listener);
            mRecordDialog.setOwnerActivity(activity);
        }
        if (!mRecordDialog.isShowing()) {
            mRecordDialog.show();
        }
    }

    /** A dismissed panel ends its UI (its warning clock) and is dropped. */
    public void dismissRecordDialog() {
        if (mRecordDialog != null && mRecordDialog.isShowing()) {
            mRecordDialog.dismiss();
            // The field is cleared next, so the next showRecordDialog builds a fresh panel.
            mRecordDialog.getUI().onDestroy();
            mRecordDialog = null;
        }
    }

    /** Start or cancel; either way the panel comes back when the dialog closes. */
    public void showExpandDialog(Context ctx) {
        mExpandDialog = new AlertDialog.Builder(ctx)
                .setMessage(ResUtil.getString(ctx, "psr_expand_tips"))
                .setPositiveButton(ResUtil.getString(ctx, "psr_start_record"), (dialog, which) -> ScreenRecordAssistant.startRecord())
                .setNegativeButton(ResUtil.getString(ctx, "psr_cancel"), null)
                .setOnDismissListener(dialog -> showRecordDialog((Activity) ctx, mListener))
                .show();
    }
}
