/*
 * Wraps a TAVExporter to encode a composition into a video file. initExport creates the exporter
 * once, registers this object as its listener, and stores the output size and bitrate. export
 * builds an ExportConfig from those stored values and starts encoding into a file made from a
 * directory and a name. The exporter's callbacks come back here, and each one is forwarded to
 * whichever of the two listeners is set, player listener first, inside a block synchronized on the
 * shared lock. initExport must run before export, cancelExport or isExporting, because those call
 * mExporter directly. release drops both listeners and detaches from the exporter.
 */
package com.fennolor.export;

import android.util.Log;

import com.fennolor.player.PlayerManagerListener;
import com.fennolor.utils.Constants;
import com.fennolor.utils.FileUtils;
import com.tencent.tav.core.AssetExportSession;
import com.tencent.tav.core.ExportConfig;
import com.tencent.tav.core.ExportErrorStatus;
import com.tencent.tav.coremedia.CGSize;
import com.tencent.tavkit.component.TAVExporter;
import com.tencent.tavkit.composition.TAVComposition;

import java.io.File;

/**
 * 导出
 */
public class Exporter implements TAVExporter.ExportListener {
    private final static String TAG = "Exporter";
    /**
     * Set by onExportCancel so that a completion arriving after a cancel is dropped once, and reset
     * when the next export starts. Volatile so a write from one callback thread is seen by another.
     */
    private volatile boolean isCancelExport = false; //是否取消导出
    /**
     * Created lazily by the first initExport and reused by later calls; set back to null by
     * release.
     */
    private TAVExporter mExporter;
    private ExportManagerListener mExportManagerListener;
    private PlayerManagerListener mPlayerManagerListener;

    /**
     * Defaults stay in effect until initExport receives a non-null size.
     */
    private int videoWidth = Constants.DEFAULT_EXPORT_WIDTH;
    private int videoHeight = Constants.DEFAULT_EXPORT_HEIGHT;
    /**
     * Kept unless initExport receives a bitrate above 1200.
     */
    private int bitRate = 3000000;
    /**
     * The two-argument constructor takes this lock from the caller, so callbacks serialize with
     * the caller's own code on the same monitor; the other constructor uses a private object.
     */
    private Object mLock;

    public Exporter(ExportManagerListener exportManagerListener) {
        mExportManagerListener = exportManagerListener;
        mLock = new Object();
    }

    /**
     * Only the player listener is set here; the export listener stays null.
     */
    public Exporter(PlayerManagerListener playerManagerListener, Object lock) {
        mPlayerManagerListener = playerManagerListener;
        mLock = lock;
    }

    /**
     * 初始化导出视频
     *
     * @param videoSize   分辨率
     * @param videoBitrate 码率
     */
    public void initExport(CGSize videoSize, int videoBitrate) {
        if (mExporter == null) {
            mExporter = new TAVExporter();
            mExporter.setExportListener(this);
        }

        // A null size keeps the previous or default dimensions; the float width and height are
        // truncated by the cast, so 720.9 becomes 720.
        if (videoSize != null) {
            videoWidth = (int) videoSize.width;
            videoHeight = (int) videoSize.height;
        }

        // Values of 1200 or less, including zero and negatives, are ignored and the previous
        // bitrate stays.
        if (videoBitrate > 1200) {
            bitRate = videoBitrate;
        }
    }

    /**
     * 导出视频
     *
     * @param composition 导出的内容
     * @param exportPath  导出视频的本地存储路径
     * @param exportName  导出视频名称
     */
    public void export(TAVComposition composition, String exportPath, String exportName) {
        //创建导出地址
        File file = FileUtils.createNewFile(exportPath, exportName);
        // If the file cannot be created, export returns with no listener callback, so callers see
        // neither start nor error.
        if (null == file) {
            return;
        }
        //设置导出编码参数
        ExportConfig exportConfig = new ExportConfig(this.videoWidth, this.videoHeight);
        //设置码率
        exportConfig.setVideoBitRate(bitRate);
        //设置帧率
        exportConfig.setVideoFrameRate(Constants.DEFAULT_FRAME_RATE);
        //设置关键帧间隔
        exportConfig.setVideoIFrameInterval(Constants.DEFAULT_IFRAME_INTERVAL);
        exportConfig.setHighProfile(false);
        //设置音频声道数
        exportConfig.setAudioChannelCount(Constants.DEFAULT_AUDIO_CHANNEL_COUNT);
        //开始导出
        isCancelExport = false;
        // The cancel flag is cleared just before starting, so a cancel left from an earlier run
        // cannot swallow this run's completion.
        mExporter.export(composition, file.getAbsolutePath(), exportConfig);
    }

    /**
     * 取消导出
     */
    public void cancelExport() {
        // The exporter reports the cancel through onExportCancel, which marks the run as
        // cancelled.
        mExporter.cancelExport();
    }

    public boolean isExporting() {
        return mExporter.isExporting();
    }

    @Override
    public void onExportStart() {
        // Both listener calls share one try, so an exception from the player listener skips the
        // export listener; the exception is printed, not rethrown.
        try {
            Log.i(TAG, " onExportStart ");
            synchronized (mLock) {
                if (mPlayerManagerListener != null) {
                    mPlayerManagerListener.onExportStart();
                }
                if (mExportManagerListener != null) {
                    mExportManagerListener.onExportStart();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onExporting(float progress) {
        try {
            synchronized (mLock) {
                if (mPlayerManagerListener != null) {
                    mPlayerManagerListener.onExporting(progress);
                }
                if (mExportManagerListener != null) {
                    mExportManagerListener.onExporting(progress);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onExportCompleted(String exportFilePath) {
        try {
            Log.i(TAG, " onExportCompleted path = " + exportFilePath);
            // A completion that follows a cancel is swallowed and the flag is reset.
            if (isCancelExport) {
                isCancelExport = false;
                return;
            }
            // The file size is read before taking the lock and passed to both listeners with the
            // path.
            long size = FileUtils.getFileSize(exportFilePath);
            synchronized (mLock) {
                if (mPlayerManagerListener != null) {
                    mPlayerManagerListener.onExportCompleted(exportFilePath, size);
                }
                if (mExportManagerListener != null) {
                    mExportManagerListener.onExportCompleted(exportFilePath, size);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onExportError(AssetExportSession assetExportSession) {
        // Only the numeric error code reaches the listeners; the message is only logged.
        final ExportErrorStatus errorStatus = assetExportSession.getExportErrorStatus();
        final int code = errorStatus.code;
        final String msg = errorStatus.msg;
        try {
            Log.i(TAG, " onExportError " + msg);
            synchronized (mLock) {
                if (mPlayerManagerListener != null) {
                    mPlayerManagerListener.onExportError(code);
                }
                if (mExportManagerListener != null) {
                    mExportManagerListener.onExportError(code);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onExportCancel() {
        try {
            Log.i(TAG, "onExportCancel");
            // The flag is set before the listeners are told, so a completion arriving afterwards
            // is dropped by onExportCompleted.
            isCancelExport = true;
            synchronized (mLock) {
                if (mPlayerManagerListener != null) {
                    mPlayerManagerListener.onExportCancel();
                }
                if (mExportManagerListener != null) {
                    mExportManagerListener.onExportCancel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After release, initExport must be called again before another export, since mExporter is
     * null.
     */
    public void release() {
        if (mPlayerManagerListener != null) {
            mPlayerManagerListener = null;
        }
        if (mExportManagerListener != null) {
            mExportManagerListener = null;
        }
        if (mExporter != null) {
            mExporter.setExportListener((TAVExporter.ExportListener) null);
            mExporter = null;
        }
    }
}
