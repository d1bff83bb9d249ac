/*
 * Drives the floating record panel's views through the idle, recording, encoding and preview
 * looks, while RecordDialog holds the actual status that this class reads through getStatus.
 * onViewCreated must run first to bind the views. Only setInitRecordView checks that it has run.
 * During recording, a one-second SimpleClock works out the elapsed time from mStartTime, which
 * pause and resume shift, and posts the text to the main thread. A second warning clock toggles
 * mIsWarn so the warning message alternates with the timer. Taps on the record layout go to
 * onClick, which picks the controller or the listener by the current status.
 */
package com.rallaria.pandora.srp.ui.dialog;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.ui.SrpUIController;
import com.rallaria.pandora.srp.ui.component.RoundProgressView;
import com.rallaria.pandora.srp.util.DateUtil;
import com.rallaria.pandora.srp.util.ResUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.clock.Clock;
import com.rallaria.pandora.srp.util.clock.OnClockListener;
import com.rallaria.pandora.srp.util.clock.SimpleClock;

/**
 * "操作面板"的界面相关
 */
public class RecordDialogUI implements View.OnClickListener{

    private String TAG = "PSR " + RecordDialogUI.class.getSimpleName();

    private static final int DEFAULT_MIN_DURATION = 2000;

    private int mMinDuration = 0; //最短视频时长

    private RelativeLayout mRecordLayout;//录像布局
    private ImageView mStartIcon;//录像开始图片
    private ImageView mRedDotIcon;//红点

    private TextView mTxtStatus;

    private RoundProgressView mRoundProgressView;

    private Context mContext;

    private RecordDialog mFloatPanel;//浮窗

    /**
     * Wall-clock start of recording in ms, public and reset by updateRecordingStatus;
     * updateResumeStatus pushes it forward by each pause so the elapsed time leaves pauses out.
     */
    public long mStartTime; //start time
    private SimpleClock mClock;

    private RecordStatusDialogListener mListener;

    /**
     * Makes setStartRecordView apply its styling once; setInitRecordView clears it so the next
     * recording restyles.
     */
    private boolean isStartRecordView=false;

    private ObjectAnimator mAlphaAnimator;

    /**
     * Written by the warning clock's tick and read by the recording clock's tick, hence volatile;
     * while true and mWarnMessage is set, the status text shows the message instead of the elapsed
     * time.
     */
    private volatile boolean mIsWarn = false;
    private SimpleClock mWarnClock;
    private String mWarnMessage;
    /**
     * Ticks counted since the last updateWarningStatus call, used to space out the warning
     * display.
     */
    private int mWarnTimeCount = 0;

    private String mFilePath;

    /**
     * Last elapsed time in ms computed by the recording tick and returned by getRecordInterval;
     * ticks that show the warning message leave it unchanged.
     */
    private long mInterval = 0;
    private long mLastClickTime = -1;


    public RecordDialogUI(RecordDialog floatPanel, Context ctx,RecordStatusDialogListener listener) {
        mContext = ctx;
        mFloatPanel = floatPanel;
        mListener = listener;

        DefaultSettings settings = DefaultSettings.getInstance();
        // The settings lookup gets DEFAULT_MIN_DURATION, 2000 ms, as its default argument.
        mMinDuration = settings.getFreeRecordMinDuration(DEFAULT_MIN_DURATION);
    }

    public void onViewCreated(View view) {
        initView(view);
    }

    /**
     * Set once the views are bound.
     */
    private boolean mIsInit = false;

    /**
     * Each view is found through a resource id resolved by name through ResUtil. Taps on the
     * record layout come back to this class's onClick.
     */
    private void initView(View view) {
        mRecordLayout = view.findViewById(ResUtil.getId(mContext, "record_layout"));
        mRecordLayout.setOnClickListener(this);//录像布局启动点击事件
        mStartIcon = view.findViewById(ResUtil.getId(mContext, "img_record_start"));//录像开始图片
        mRedDotIcon = view.findViewById(ResUtil.getId(mContext, "red_dot"));
        mRoundProgressView = view.findViewById(ResUtil.getId(mContext, "record_encoding_progress_bar"));
        mTxtStatus = view.findViewById(ResUtil.getId(mContext, "txt_status"));
        mIsInit = true;
    }

    public TextView getStatusView() {
        return mTxtStatus;
    }

    /**
     * Returns the panel to its idle look: transparent background, front icon, red dot and progress
     * hidden, and status text hidden with the finish string preset. The blinking also stops and
     * the icon's alpha is reset.
     */
    public void setInitRecordView() {
        if (!mIsInit) return;
        isStartRecordView=false;
        mRecordLayout.setBackgroundResource(android.R.color.transparent);
        mStartIcon.setImageResource(ResUtil.getDrawableId(mContext, "psr_ic_record_front"));
        mStartIcon.setVisibility(View.VISIBLE);
        mRedDotIcon.setVisibility(View.GONE);
        mRoundProgressView.setVisibility(View.GONE);

        this.setRecordStatusViewRedDot(false);
        mTxtStatus.setText(ResUtil.getString(mContext, "psr_record_warn_finish"));
        mTxtStatus.setVisibility(View.GONE);

        stopAnimation();
    }

    //开始录屏时设置样式
    public void setStartRecordView() {
        // Not guarded by mIsInit, so calling this before onViewCreated would hit unbound views.
        if (isStartRecordView) return;
        isStartRecordView=true;
        mRecordLayout.setBackgroundResource(ResUtil.getDrawableId(mContext, "psr_recording_background"));
        mStartIcon.setImageResource(ResUtil.getDrawableId(mContext, "psr_ic_recording"));
        mRedDotIcon.setVisibility(View.GONE);
        mRoundProgressView.setVisibility(View.GONE);

        this.setRecordStatusViewRedDot(true);
        mTxtStatus.setText("");
        mTxtStatus.setVisibility(View.VISIBLE);
    }

    /**
     * A resource id of 0 removes the left compound drawable, so false clears the dot beside the
     * status text.
     */
    private void setRecordStatusViewRedDot(boolean visible) {
        int resId = visible ? ResUtil.getDrawableId(mContext, "psr_reddot_bg") : 0;
        mTxtStatus.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void updateRedDot(boolean isShow) {
        if (mRedDotIcon != null) {
            mRedDotIcon.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }


    public void updateInitRecordStatusView(boolean isShow) {
        if (mTxtStatus != null) {
            mTxtStatus.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always makes the status text visible. An empty or null text leaves both the old text and the
     * dot drawable untouched.
     */
    private void updateStartRecordStatusView(String text, boolean isRedDot) {
        updateInitRecordStatusView(true);

        if (TextUtils.isEmpty(text)) {
            return;
        }

        mTxtStatus.setText(text);
        this.setRecordStatusViewRedDot(isRedDot);
    }

    public void updateRecordingStatus() { //开始录像设置样式
        mRoundProgressView.setVisibility(View.GONE);//隐藏进度条（圆圈）

        mStartIcon.setVisibility(View.VISIBLE);
        // Cancels any earlier recording clock first, so the old ticker does not keep writing the
        // text alongside the new one.
        stopTimer();
        mStartTime = System.currentTimeMillis();
        // Every 1000 ms the tick builds the status text. For example, an elapsed 65400 ms becomes
        // 65 whole seconds passed to DateUtil.getVideoRecordDuration.
        mClock =  SimpleClock.set(1000, 0, new OnClockListener() {
            @Override
            public boolean onClockArrived(final Clock clock) {
                // Once the panel has left RECORDING the tick returns false without touching any
                // view.
                if (mFloatPanel.getStatus() != RecordDialog.Status.RECORDING)
                    return false;

                String time;
                if (mIsWarn && mWarnMessage != null) {
                    time = mWarnMessage;
                } else {
                    mInterval = System.currentTimeMillis() - mStartTime;
                    int inSeconds = (int) (mInterval / 1000);
                    time = DateUtil.getVideoRecordDuration(inSeconds);
                }

                // View updates are posted to the main thread, and the status is checked again
                // there because it can change between the tick and the run.
                SRCommon.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (mFloatPanel.getStatus() == RecordDialog.Status.RECORDING) {
                            updateStartRecordStatusView(time, true);
                        }
                    }
                });
                return true;
            }
        });
        // The start icon blinks for the whole recording; onClick and setInitRecordView end it
        // through stopAnimation.
        startAnimation();
    }

    private void startAnimation() {
        // Fades alpha from 1 to 0.2 over 1200 ms and back again without end, so one full blink
        // takes 2400 ms.
        mAlphaAnimator = ObjectAnimator.ofFloat(mStartIcon, "alpha", 1f, 0.2f);
        mAlphaAnimator.setDuration(1200);
        mAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAlphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAlphaAnimator.start();
    }

    private void stopAnimation() {
        if (mAlphaAnimator != null) {
            mAlphaAnimator.setRepeatCount(0);
            mAlphaAnimator.cancel();
            mAlphaAnimator.end();

            // Forcing alpha to 1 leaves the icon fully opaque, whatever point of the blink it had
            // reached.
            mStartIcon.setAlpha(1.0f);
        }
    }

    public void updatePreviewStatus() {
        stopTimer();
        mRoundProgressView.setVisibility(View.GONE);
        mStartIcon.setVisibility(View.VISIBLE);

        // After 100 ms this simulates a tap on the record layout. If the status is PREVIEW by
        // then, onPreviewBtnClick gets mFilePath, and the tap disables the layout for 500 ms like
        // a real one.
        SRCommon.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onClick(mRecordLayout);
            }
        },100);
    }

    public void updateEncodingStatus() {
        stopTimer();
        mRoundProgressView.setVisibility(View.GONE);
        mStartIcon.setVisibility(View.GONE);
        // Hides the icon and the progress circle and shows the encoding tip without the red dot.
        updateStartRecordStatusView(ResUtil.getString(mContext, "psr_encoding_tips"), false);
    }

    public void startPreview(String filePath) {
        // The path is stored before the status change, so any preview click handled after it
        // already sees the file.
        mFilePath = filePath;
        mFloatPanel.updateStatus(RecordDialog.Status.PREVIEW);
    }

    public void updateWarningStatus(String title, final int timeInterval) {
        mWarnMessage = title;
        mWarnTimeCount = 0;
        mIsWarn = true;

        // Only one warning clock is kept; a new warning cancels the previous one and restarts the
        // count from zero.
        if (mWarnClock != null && !mWarnClock.isCanceled()) {
            mWarnClock.cancel();
        }

        // Swaps in the warning icon; setInitRecordView and setStartRecordView put their own icon
        // back.
        mStartIcon.setImageResource(ResUtil.getDrawableId(mContext, "psr_ic_recording_no_enough"));
        mWarnClock = SimpleClock.set(1000, 0, new OnClockListener() {
            @Override
            public boolean onClockArrived(Clock clock) {
                // Shows the warning on every timeInterval-th tick. With timeInterval 3, ticks 1, 4
                // and 7 set mIsWarn true and the ticks between show the timer. timeInterval must
                // be positive, since it is the divisor here.
                mIsWarn = (mWarnTimeCount % timeInterval == 0);
                mWarnTimeCount++;
                return true;
            }
        });
    }

    /**
     * -1 means not paused.
     */
    private long mPauseTimePoint = -1;

    public void updatePauseStatus() {
        // Repeated pause calls keep the first timestamp, so the whole pause is measured from its
        // start.
        if (mPauseTimePoint == -1) {
            mPauseTimePoint = System.currentTimeMillis();
        }
    }

    public void updateResumeStatus() {
        if (mPauseTimePoint != -1) {
            // Example: started at t=0, paused at 10000 and resumed at 15000, mStartTime moves to
            // 5000, so at t=20000 the timer shows 15 s.
            long delay = System.currentTimeMillis() - mPauseTimePoint;
            mStartTime += delay;
            mPauseTimePoint = -1;
        }
    }

    public long getRecordInterval() {
        return mInterval;
    }

    /**
     * Cancels only the recording clock; the warning clock keeps running until onDestroy or a new
     * warning.
     */
    private void stopTimer() {
        if (mClock != null) {
            SimpleClock.cancel(mClock);
        }
    }

    /**
     * 获取窗体位置
     *
     * @param position
     */
    protected void initPosition(android.graphics.PointF position, Point defPoint) {
        float xpos = position.x;
        float ypos = position.y;

        // Only the x and y of the dialog's LayoutParams are written here; the display metrics
        // supply the screen size in pixels.
        WindowManager manager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams wlp = mFloatPanel.getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = manager.getDefaultDisplay();
        display.getMetrics(metrics);

        // A defPoint with neither coordinate at -1 is used as is, in pixels, and the (0,0) branch
        // gives the same result as the general one.
        if (defPoint.x != -1 && defPoint.y != -1) {
            if (defPoint.equals(0, 0)) {
                wlp.x = 0;
                wlp.y = 0;
            } else {
                wlp.x = defPoint.x;
                wlp.y = defPoint.y;
            }
        } else {
            // Otherwise each coordinate of position is read one of three ways. A negative value
            // pins the panel to the left edge for x or the bottom edge for y. A value from 0 to 1
            // is a fraction of the screen, with the panel centred there and clamped at 0. A value
            // above 1 is an absolute pixel offset.
            if (xpos < 0) {
                wlp.x = 0; //左半边
            } else if (xpos <= 1) {
                // Example: a screen 1080 px wide, xpos 0.5 and a container 200 px wide give 540 -
                // 100 = 440. Until the container has been measured its width reads 0 and no
                // centring offset is taken off.
                wlp.x = (int) (metrics.widthPixels * xpos - mFloatPanel.getViewContainer().getMeasuredWidth() / 2);
                if (wlp.x < 0) {
                    wlp.x = 0;
                }
            } else {
                wlp.x = (int) xpos;
            }

            if (ypos < 0) {
                // A negative y places the panel's bottom on the screen's bottom, using the
                // container's measured height.
                wlp.y = metrics.heightPixels - mFloatPanel.getViewContainer().getMeasuredHeight();
            } else if (ypos <= 1) {
                wlp.y = (int) (metrics.heightPixels * ypos - mFloatPanel.getViewContainer().getMeasuredHeight() / 2);
                if (wlp.y < 0) {
                    wlp.y = 0;
                }
            } else {
                wlp.y = (int) ypos;
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Disables the tapped view for 500 ms so a quick double tap cannot start the action twice.
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);//防止重复点击
            }
        },500);

        int resId = ResUtil.getId(mContext,"record_layout");
        if (v.getId() == resId) {
            RecordDialog.Status status = mFloatPanel.getStatus();
            switch (status) {
                case INIT:
                    // In INIT the tap replaces this panel with the expanded dialog through the
                    // controller.
                    SrpUIController.getInstance().dismissRecordDialog();
                    SrpUIController.getInstance().showExpandDialog(mContext);
                    break;
                case RECORDING:
                    // Stopping cancels the timer and the blinking before the listener is told, and
                    // the listener then handles the stop itself.
                    SimpleClock.cancel(mClock);
                    stopAnimation();
                    if (mListener != null) {
                        mListener.onStopRecordBtnClick();
                    }
                    break;
                case PREVIEW:
                    if (mListener != null) {
                        mListener.onPreviewBtnClick(mFilePath);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void onDestroy() {
        // Only the warning clock is cancelled here; the recording clock is cancelled by stopTimer
        // or by a tap in RECORDING.
        if (mWarnClock != null) {
            mWarnClock.cancel();
        }
    }

    /**
     * Callbacks for the two record-layout taps that this class passes on; mListener may be null,
     * and onClick checks it.
     */
    public interface RecordStatusDialogListener {
        void onStopRecordBtnClick();
        void onPreviewBtnClick(String videoPath);
    }

}
