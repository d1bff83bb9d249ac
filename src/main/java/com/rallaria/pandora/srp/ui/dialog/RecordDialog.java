/*
 * Builds the panel's window and keeps a four-value status that it forwards to a RecordDialogUI,
 * which owns the views. The constructor inflates the layout named psr_record_dialog, sets the
 * window flags, lets the UI bind its views and place the window, then pushes the window attributes
 * and enters INIT. updateStatus is the only writer of mStatus, and each status maps to one or two
 * UI calls.
 */
package com.rallaria.pandora.srp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.rallaria.pandora.srp.util.ResUtil;

/**
 * The float record panel: a small window over the game that does not take focus or touches
 * outside itself. Its look per status is RecordDialogUI's.
 */
public class RecordDialog extends Dialog {

    public enum Status {
        INIT, RECORDING, ENCODING, PREVIEW
    }

    private Status mStatus = Status.INIT;
    private final RecordDialogUI mUI;
    private final View mViewContainer;

    public RecordDialog(Context ctx, RecordDialogUI.RecordStatusDialogListener listener) {
        super(ctx);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated without a parent, so the root's own layout params are dropped and the dialog
        // window decides its size.
        mViewContainer = LayoutInflater.from(ctx).inflate(ResUtil.getLayoutId(ctx, "psr_record_dialog"), null);
        setContentView(mViewContainer);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Nothing behind the panel is darkened, so the game stays at full brightness.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.TOP | Gravity.START);

        mUI = new RecordDialogUI(this, ctx, listener);
        mUI.onViewCreated(mViewContainer);
        // left edge, half way down
        mUI.initPosition(new PointF(0f, 0.5f), new Point(-1, -1));
        // Re-applied after initPosition so any change it made to the window's attributes takes
        // effect.
        window.setAttributes(getAttributes());
        updateStatus(Status.INIT);
    }

    public RecordDialogUI getUI() {
        return mUI;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * mStatus is set before the UI calls, so UI code that reads getStatus during the switch
     * already sees the new value.
     */
    public void updateStatus(Status status) {
        mStatus = status;
        switch (status) {
            case INIT:
                mUI.setInitRecordView();
                break;
            case RECORDING:
                mUI.setStartRecordView();
                mUI.updateRecordingStatus();
                break;
            case ENCODING:
                mUI.updateEncodingStatus();
                break;
            case PREVIEW:
                mUI.updatePreviewStatus();
                break;
        }
    }

    public WindowManager.LayoutParams getAttributes() {
        return getWindow().getAttributes();
    }

    public View getViewContainer() {
        return mViewContainer;
    }
}
