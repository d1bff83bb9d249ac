/*
 * Wraps a single TAV Player that renders a TAVComposition into the caller's Surface, or into a new
 * SurfaceView that the second constructor adds to a FrameLayout at the given size. Nearly every
 * method forwards straight to that player. The wrapper's only state of its own is the autoPlay
 * flag, true until setAutoPlay changes it, which updateComposition reads after swapping the
 * composition. onSurfaceDestroy releases the player, so it belongs last.
 */
package com.fennolor.player;

import android.opengl.EGLContext;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.player.IPlayer;
import com.tencent.tav.player.OnGetTavExtraListener;
import com.tencent.tav.player.Player;
import com.tencent.tavkit.composition.TAVComposition;

/**
 * 游戏内播放器: plays a TAVComposition into a Surface (or a view added to a FrameLayout) through the
 * TAV Player, rendering in the game's shared EGL context.
 */
public class TAVGamePlayer {

    /**
     * Position and status of the playback.
     */
    public interface PlayerListener extends IPlayer.PlayerListener {
    }

    private final Player player;
    private boolean autoPlay = true;

    public TAVGamePlayer(Surface surface, int width, int height) {
        player = new Player(surface, new CGSize(width, height));
    }

    public TAVGamePlayer(FrameLayout frameLayout, int width, int height) {
        SurfaceView surfaceView = new SurfaceView(frameLayout.getContext());
        frameLayout.addView(surfaceView, new FrameLayout.LayoutParams(width, height));
        player = new Player(surfaceView.getHolder().getSurface(), new CGSize(width, height));
    }

    public void setShareContext(EGLContext eglContext) {
        player.setShareContext(eglContext);
    }

    public void setOnGetTavExtraListener(OnGetTavExtraListener listener) {
        player.setOnGetTavExtraListener(listener);
    }

    public void setLoopPlay(boolean loop) {
        player.setLoop(loop);
    }

    public void setPlayerListener(PlayerListener listener) {
        player.setPlayerListener(listener);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Plays the new composition from its start, at once when auto play is on.
     *
     * @param fromStart whether playback restarts from the beginning
     */
    public void updateComposition(TAVComposition composition, boolean fromStart) {
        // Read before pause and setComposition so that the old playback time can be applied to the
        // new composition when fromStart is false.
        CMTime position = player.getPosition();
        player.pause();
        player.setComposition(composition);
        if (!fromStart) {
            // With fromStart true this seek is skipped, and the player keeps whatever position
            // setComposition leaves.
            player.seekToTime(position);
        }
        if (autoPlay) {
            player.play();
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void seekToTime(CMTime time) {
        player.seekToTime(time);
    }

    public void play() {
        player.play();
    }

    public void pause() {
        player.pause();
    }

    /**
     * Only the render size changes; the SurfaceView's layout size, set in the constructor, stays
     * as it was.
     */
    public void onSurfaceSizeChanged(int width, int height) {
        player.setRenderSize(new CGSize(width, height));
    }

    public void onSurfaceDestroy() {
        player.release();
    }
}
