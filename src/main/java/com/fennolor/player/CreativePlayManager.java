/*
 * Puts a TAVGamePlayer, a TemplateAdapter and an Exporter behind one object and sends player
 * callbacks on to a PlayerManagerListener. First initPlayer creates the player. Then templateBuild
 * turns a template into a composition, reports its duration and pushes it to the player. Export
 * renders the same composition. The mLock object is also handed to the Exporter, so the listener
 * calls made here under it are serialized with whatever the Exporter does under the same lock. The
 * release method frees the exporter, the adapter and the listener, and releasePlayer tears down
 * the player separately.
 */
package com.fennolor.player;

import android.opengl.EGLContext;
import android.util.Log;
import android.view.Surface;
import android.widget.FrameLayout;

import com.fennolor.adapter.TemplateAdapter;
import com.fennolor.export.Exporter;
import com.fennolor.utils.Constants;
import com.fennolor.utils.MessageUtils;
import com.fennolor.utils.PathManager;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.TextureInfo;
import com.tencent.tav.player.IPlayer;
import com.tencent.tav.player.OnGetTavExtraListener;
import com.tencent.tav.player.Player;
import com.tencent.tavkit.composition.TAVComposition;

import java.util.List;
import java.util.Map;

public class CreativePlayManager implements TAVGamePlayer.PlayerListener,
        OnGetTavExtraListener {

    private String TAG = "CreativePlayManager";

    private Exporter mExporter;
    private TAVGamePlayer mPlayer;
    private TemplateAdapter mTemplateAdapter;

    /**
     * Held while the position and status callbacks call the listener. The synchronized methods
     * below lock on this object instead, so the two locks never exclude each other.
     */
    private final Object mLock = new Object();

    private PlayerManagerListener mPlayerManagerListener;

    public static int TextureInfoCount;

    public CreativePlayManager(PlayerManagerListener listener) {
        this.mPlayerManagerListener = listener;
    }

    /**
     * 初始化播放器
     *
     * @param eglContext opengl环境的上下文
     * @param outSurface 输出的 surface
     * @param width      输出宽
     * @param height     输出高
     * @param loop       是否开启循环播放
     */
    public void initPlayer(EGLContext eglContext, Surface outSurface, int width, int height, boolean loop) {
        // A second call while a player exists ignores the new surface, size and loop flag. Call
        // releasePlayer first to rebuild it.
        if (mPlayer == null) {
            mPlayer = new TAVGamePlayer(outSurface, width, height);
            mPlayer.setShareContext(eglContext);
            // With this registration, player texture requests reach getTextureInfo. Only this
            // overload registers it and sets a shared EGL context.
            mPlayer.setOnGetTavExtraListener(this);
            mPlayer.setLoopPlay(loop);
            mPlayer.setPlayerListener(this);
        }
    }

    /**
     * View-based overload that never loops and never routes texture requests to getTextureInfo.
     */
    public void initPlayer(FrameLayout frameLayout, int width, int height) {
        if (mPlayer == null) {
            mPlayer = new TAVGamePlayer(frameLayout, width, height);
            mPlayer.setLoopPlay(false);
            mPlayer.setPlayerListener(this);
        }
    }

    public void export(String exportDir, String exportName, int bitRate) {
        // The exporter is created by the first call and kept for later exports. A call while an
        // export runs does nothing.
        if (mExporter == null) {
            mExporter = new Exporter(mPlayerManagerListener, mLock);
        }
        // With no template built yet, nothing is exported and no listener callback is made here.
        if (this.mTemplateAdapter != null) {
            mExporter.initExport(mTemplateAdapter.getVideoSize(), bitRate);
        }
        if (mExporter != null && mTemplateAdapter != null && mExporter.isExporting() == false) {
            Log.i(TAG, "start export");
            mExporter.export(getTavComposition(), exportDir, exportName);
        }
    }

    public void cancelExport() {
        // A cancel is forwarded only while an export is running and a template exists. Otherwise
        // it is silently dropped.
        if (mExporter != null && mExporter.isExporting() && mTemplateAdapter != null) {
            Log.i(TAG, "cancel export");
            mExporter.cancelExport();
        }
    }

    public void templateBuild(String template, Map<Constants.EFFECT_TYPE, List> maps, PathManager pathManager, String originalSound, int openingScaleMode) {
        // The adapter is built once with the first PathManager. Later calls reuse it and pass in
        // only the new manager's video path.
        if (mTemplateAdapter == null) {
            mTemplateAdapter = new TemplateAdapter(pathManager);
        }
        mTemplateAdapter.setVideoInfo(template, maps, pathManager.getVideoPath(), originalSound, openingScaleMode);
        TAVComposition composition = getTavComposition();
        // A null composition means no preview message and no player update.
        if (composition != null) {
            MessageUtils.sendStartPreviewSuccess(getDuration());

            // If the player does not exist yet, the composition is not stored for it, and
            // initPlayer never applies one. So templateBuild has to run again after initPlayer.
            if (mPlayer != null) {
                mPlayer.updateComposition(composition, true);
            }
        }
    }

    public TAVComposition getTavComposition() {
        return mTemplateAdapter == null ? null : mTemplateAdapter.getTAVComposition();
    }

    /**
     * 获取当前视频的时长
     *
     * @return 时长，没有模板时为空字符串
     */
    public String getDuration() {
        // Returns an empty string, not null, before any template is built or after release.
        return mTemplateAdapter == null ? "" : mTemplateAdapter.getDuration();
    }

    public synchronized void setAutoPlay(boolean autoPlay) {
        if (mPlayer != null) {
            mPlayer.setAutoPlay(autoPlay);
        }
    }

    public boolean isPlaying() {
        if (mPlayer != null) {
            return mPlayer.isPlaying();
        }
        return false;
    }

    public void seekToTime(CMTime cmTime) {
        Log.d(TAG, "seekToTime() called with: cmTime = [" + cmTime + "],player = " + mPlayer);
        if (mPlayer != null) {
            mPlayer.seekToTime(cmTime);
        }
    }

    public synchronized void play() {
        Log.d(TAG, "play: player = " + mPlayer);
        if (mPlayer != null) {
            mPlayer.play();
        }
    }

    public synchronized void pause() {
        Log.d(TAG, "pause: player = " + mPlayer);
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    public void onPositionChanged(CMTime position, CMTime duration) {
        // Exceptions from the listener or the time conversion are printed and swallowed, so they
        // never propagate back into the player.
        try {
            synchronized (mLock) {
                if (mPlayerManagerListener != null) {
                    mPlayerManagerListener.onPositionChanged(position.getTimeSeconds(), duration.getTimeSeconds());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusChanged(IPlayer.PlayerStatus playerStatus, Player player) {
        try {
            // The listener's onStatusChanged may throw JSONException. The catch below absorbs it.
            synchronized (mLock) {
                if (mPlayerManagerListener != null) {
                    mPlayerManagerListener.onStatusChanged(playerStatus, player);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知播放器 surface 尺寸变化
     */
    public void onSurfaceSizeChanged(int width, int height) {
        if (mPlayer != null) {
            mPlayer.onSurfaceSizeChanged(width, height);
        }
    }

    /**
     * The texture id is not used. The whole player surface is destroyed.
     */
    public void onSurfaceTextureDestroyed(int textureId) {
        if (mPlayer != null) {
            mPlayer.onSurfaceDestroy();
        }
    }

    public void releasePlayer() {
        if (mPlayer != null) {
            // Passes -1 because the id is ignored. Clearing the reference afterwards makes the
            // next initPlayer build a new player.
            onSurfaceTextureDestroyed(-1);
            mPlayer = null;
        }
    }

    /**
     * Leaves the player alone, so call releasePlayer as well. Once the listener is cleared, all
     * callbacks are dropped.
     */
    public void release() {
        if (mExporter != null) {
            mExporter.release();
            mExporter = null;
        }
        if (mTemplateAdapter != null) {
            mTemplateAdapter.release();
            mTemplateAdapter = null;
        }
        this.mPlayerManagerListener = null;
    }

    @Override
    public void getTextureInfo(TextureInfo textureInfo) {
        // Reads the field once, so a concurrent release cannot null it between the check and the
        // call.
        PlayerManagerListener listener = mPlayerManagerListener;
        if (listener != null) {
            listener.getTextureID(textureInfo);
        }
    }
}
