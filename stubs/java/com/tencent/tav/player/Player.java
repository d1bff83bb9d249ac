package com.tencent.tav.player;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.TextureInfo;
import com.tencent.tav.decoder.RenderContext;
import com.tencent.tav.decoder.logger.Logger;
import com.tencent.tavkit.composition.TAVComposition;

/**
 * Stand-in for the TAV SDK's player (vendor SDK, not served; no decoder or GL drawing). Playing, it
 * advances its position with the clock on the main looper, one frame at a time at 30 fps, renders
 * each frame's description, and reports position and status to its listener; at the end it loops
 * (REPLAY) or stops (FINISHED). With a shared EGL context it makes the texture it renders into and
 * hands it to the extra listener.
 */
public class Player implements IPlayer {
    private static final String TAG = "Player";
    private static final long FRAME_MS = 1000 / 30;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The surface is only held and dropped on release; nothing draws into it, unlike the real
     * player, which shows its frames on this surface.
     */
    private Surface surface;
    private CGSize renderSize;
    private EGLContext shareContext;
    private TextureInfo texture;
    private OnGetTavExtraListener extraListener;
    private PlayerListener listener;
    private TAVComposition composition;
    private boolean loop;
    private boolean playing;
    private long positionMs;
    private long lastTick;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            advance();
        }
    };

    public Player(Surface surface, CGSize renderSize) {
        this.surface = surface;
        this.renderSize = renderSize;
    }

    public void setShareContext(EGLContext shareContext) {
        this.shareContext = shareContext;
    }

    public void setOnGetTavExtraListener(OnGetTavExtraListener extraListener) {
        this.extraListener = extraListener;
    }

    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setRenderSize(CGSize renderSize) {
        this.renderSize = renderSize;
        texture = null;
    }

    public void setComposition(TAVComposition composition) {
        this.composition = composition;
        positionMs = 0;
        Logger.i(TAG, "composition " + composition.getDuration());
        status(PlayerStatus.READY);
        render();
    }

    public CMTime getDuration() {
        return composition == null ? CMTime.CMTimeZero : composition.getDuration();
    }

    public CMTime getPosition() {
        return CMTime.fromMs(positionMs);
    }

    @Override
    public void play() {
        if (composition == null || playing) {
            return;
        }
        playing = true;
        lastTick = SystemClock.uptimeMillis();
        status(PlayerStatus.PLAYING);
        handler.postDelayed(tick, FRAME_MS);
    }

    @Override
    public void pause() {
        if (!playing) {
            return;
        }
        playing = false;
        handler.removeCallbacks(tick);
        status(PlayerStatus.PAUSED);
    }

    @Override
    public void seekToTime(CMTime time) {
        if (composition == null) {
            return;
        }
        long durationMs = (long) (getDuration().getTimeSeconds() * 1000);
        positionMs = Math.max(0, Math.min(durationMs, (long) (time.getTimeSeconds() * 1000)));
        lastTick = SystemClock.uptimeMillis();
        render();
        position();
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void release() {
        handler.removeCallbacks(tick);
        boolean wasPlaying = playing;
        playing = false;
        if (texture != null) {
            GLES20.glDeleteTextures(1, new int[]{texture.textureID}, 0);
            texture = null;
        }
        if (RenderContext.DESTROY_SHARED_EGL_CONTEXT) {
            shareContext = null;
        }
        surface = null;
        if (wasPlaying) {
            status(PlayerStatus.STOPPED);
        }
        Logger.i(TAG, "released");
    }

    private void advance() {
        long now = SystemClock.uptimeMillis();
        positionMs += now - lastTick;
        lastTick = now;
        long durationMs = (long) (getDuration().getTimeSeconds() * 1000);
        if (positionMs >= durationMs) {
            positionMs = durationMs;
            render();
            position();
            if (loop) {
                positionMs = 0;
                status(PlayerStatus.REPLAY);
            } else {
                playing = false;
                status(PlayerStatus.FINISHED);
                return;
            }
        } else {
            render();
            position();
        }
        handler.postDelayed(tick, FRAME_MS);
    }

    private void render() {
        if (composition == null) {
            return;
        }
        if (texture == null && shareContext != null) {
            // The texture only gets a name and a size here, and no frame is ever drawn into it,
            // whereas the real player renders each frame into the texture it hands to the extra
            // listener.
            texture = new TextureInfo(RenderContext.createTexture(GLES20.GL_TEXTURE_2D), GLES20.GL_TEXTURE_2D,
                    (int) renderSize.width, (int) renderSize.height, 0);
            if (extraListener != null) {
                extraListener.getTextureInfo(texture);
            }
        }
        composition.imageAtTime(getPosition(), renderSize);
    }

    private void position() {
        if (listener != null) {
            listener.onPositionChanged(getPosition(), getDuration());
        }
    }

    private void status(PlayerStatus status) {
        Logger.d(TAG, "status " + status);
        if (listener != null) {
            listener.onStatusChanged(status, this);
        }
    }
}
