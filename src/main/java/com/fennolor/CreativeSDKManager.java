/*
 * Singleton front end that drives a template-based video player and exporter, and turns the
 * player's callbacks into messages. Setup runs in order. initGameTemplate builds the path manager,
 * parser and constants. setupVideoPath and setupTemplateInfo store the video and the effects for
 * each template, and create the play manager. setShareRenderContext captures the caller's EGL
 * context. startPreviewVideo then builds a Surface over a GL texture, starts the player into it
 * and builds the chosen template, while pause, seek, export and close act on that same play
 * manager. As PlayerManagerListener it keeps position and duration in milliseconds and the texture
 * id the player reports, and forwards status and export events through MessageUtils.
 */
package com.fennolor;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;
import android.widget.FrameLayout;

import com.fennolor.adapter.TailAdapter;
import com.fennolor.adapter.TemplateParser;
import com.fennolor.player.CreativePlayManager;
import com.fennolor.player.PlayerManagerListener;
import com.fennolor.utils.Constants;
import com.fennolor.utils.MessageUtils;
import com.fennolor.utils.PathManager;
import com.fennolor.utils.TAVLoggerProxy;
import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.TextureInfo;
import com.tencent.tav.decoder.RenderContext;
import com.tencent.tav.player.IPlayer;
import com.tencent.tav.player.Player;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreativeSDKManager implements PlayerManagerListener {

    public static final String TAG = "CreativeSDKManager";

    public PathManager mPathManager;

    private TemplateParser mTemplateParser;

    private Constants mConstants;

    private CreativePlayManager mPlayerManager;


    /**
     * Maps each template id to its parsed effects grouped by type. setupTemplateInfo fills it only
     * when parsing succeeds, both preview methods read it, and cleanSdkMemory empties it.
     */
    private Map<String, Map<Constants.EFFECT_TYPE, List>> effectWrapper = new HashMap<>();

    /**
     * Last texture id reported through getTextureID, handed out by getTextureId. It stays 0 until
     * the first report.
     */
    private int textureId = 0;

    public static int TextureIdCount;

    /**
     * The player's output, with its Surface and GL texture: made by the first preview and kept
     * while the player renders into it, released by closeVideo and cleanSdkMemory.
     */
    private SurfaceTexture surfaceTexture;

    private Surface surface;

    private int surfaceTextureId;

    /**
     * Position and duration in milliseconds, written by onPositionChanged and read by the two time
     * getters.
     */
    private long mCurrentPlayTime = 0;

    private long mPlayTime = 0;

    /**
     * use_original_sound of each stored template, keyed by template id as effectWrapper.
     */
    private Map<String, String> templateMute = new HashMap<>();

    public static String bitmapPath;

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization makes that happen once even with concurrent callers.
     */
    private static class SingleHolder {
        private static final CreativeSDKManager INSTANCE = new CreativeSDKManager();
    }

    public static CreativeSDKManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    /**
     * Stays EGL_NO_CONTEXT until setShareRenderContext captures one, and startPreviewVideo refuses
     * to run while it is unset.
     */
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;

 
    @Override
    public void getTextureID(TextureInfo textureInfo) {
        Log.i(TAG, "sdk set getTextureID-" + textureInfo.textureID);
        textureId = textureInfo.textureID;
    }

    /**
     * Renders into a FrameLayout instead of the captured EGL context, with no context check and
     * the opening scale mode fixed at 1. It sets the video path itself and builds the template
     * even when none was stored, passing the null results of both map lookups.
     */
    public void testStartPreviewVideo(String templateId, FrameLayout fl, String videoPath) {
        if (mPlayerManager != null) {
            // The texture id returned by getTextureId is not changed here.
            createSurface();
            mPathManager.setVideoPath(videoPath);
            CGSize size = mPathManager.getNaturalSize();
            mPlayerManager.initPlayer(fl, (int)size.width, (int)size.height);
            mPlayerManager.templateBuild(templateId, effectWrapper.get(templateId), mPathManager, templateMute.get(templateId), 1);
        }

    }


    @Override
    public void onPositionChanged(float pos, float duration) {
            // Scaled by 1000 and truncated, the inverse of seekVideo: pos 2.5 gives 2500, and
            // seekVideo(2500) builds CMTime(2.5).
            mCurrentPlayTime = (long) (pos * 1000);
            mPlayTime = (long) (duration * 1000);
    }

    @Override
    public void onStatusChanged(IPlayer.PlayerStatus status, Player player) {
        // REPLAY and FINISHED send the same play-to-end event, and other statuses send nothing.
        if (status == IPlayer.PlayerStatus.REPLAY || status == IPlayer.PlayerStatus.FINISHED) {
            MessageUtils.onPlayMessage(MessageUtils.EVENT_PLAY_TO_END, MessageUtils.RETCODE_SUCCESS, "");
        }
    }

    @Override
    public void onExportStart() {
        MessageUtils.onCommonMessage(MessageUtils.EVENT_EXPORT_VIDEO_START, MessageUtils.RETCODE_SUCCESS, "");
    }

    @Override
    public void onExporting(float progress) {
        try {
            JSONObject exportProgress = new JSONObject();
            // Progress goes in as a JSON number, e.g. {"EXPORT_PROGRESS":0.5}. On a JSONException
            // only the trace is printed and no message is sent.
            exportProgress.put("EXPORT_PROGRESS", progress);
            MessageUtils.onCommonMessage(MessageUtils.EVENT_EXPORT_VIDEO_PROGRESS, MessageUtils.RETCODE_SUCCESS, exportProgress.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onExportCompleted(String path, long size) {
        try {
            JSONObject exportResult = new JSONObject();
            exportResult.put("EXPORT_PATH", path);
            // Size is sent as a string, so 1048576 becomes "1048576" rather than a JSON number.
            exportResult.put("EXPORT_SIZE", String.valueOf(size));
            MessageUtils.onCommonMessage(MessageUtils.EVENT_EXPORT_VIDEO_RESULT, MessageUtils.RETCODE_SUCCESS, exportResult.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onExportError(int error) {
        // The error code fills the return-code slot as text, e.g. -3 becomes "-3", with an empty
        // payload.
        MessageUtils.onCommonMessage(MessageUtils.EVENT_EXPORT_VIDEO_RESULT, Integer.toString(error), "");
    }

    @Override
    public void onExportCancel() {
        try {
            JSONObject reasonObject = new JSONObject();
            reasonObject.put("reason", "user cancel");
            MessageUtils.onCommonMessage(MessageUtils.EVENT_EXPORT_VIDEO_RESULT, MessageUtils.RETCODE_CANCEL_EXPORT, reasonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        if (mPlayerManager != null) {
           return mPlayerManager.isPlaying();
        }
        return false;
    }

    /**
     * Must run before setupVideoPath, setBitRate, setupTemplateInfo and the preview and export
     * methods, which use the objects made here without checking them for null. Running it again
     * replaces them.
     */
    public void initGameTemplate(String templateRootDir, String bitmapDir) {
        mPathManager = new PathManager(templateRootDir, bitmapDir);
        mTemplateParser = new TemplateParser();
        mTemplateParser.setPathManager(mPathManager);
        mConstants = new Constants();
        bitmapPath = bitmapDir;
    }

    public void setupVideoPath(String videoPath) {
        // Null or empty paths are ignored, leaving the previous path and play manager as they
        // were.
        if (videoPath == null || videoPath.isEmpty())
            return;
        mPathManager.setVideoPath(videoPath);
        if (mPlayerManager == null) {
            mPlayerManager = new CreativePlayManager(this);
        }
    }

    public void setBitRate(int bitRate) {
        // Values below LOWEST_BITRATE are dropped without notice, and the last accepted rate
        // stays.
        if (bitRate < Constants.LOWEST_BITRATE)
            return;
        mConstants.setBitRate(bitRate);
    }

    public void setupTemplateInfo(String templateConfig) {
        if ("".equals(templateConfig))
            return;
        // The id is parsed first because both templateMute and effectWrapper are keyed by it, and
        // only the empty string is rejected before this.
        String templateId = mTemplateParser.parseTemplateId(templateConfig);
        if (templateId == null) {
            Log.i(TAG, "parse template failed\uff0c template is null");
            return;
        }
        // A missing use_original_sound defaults to "1". The mute entry is stored before the
        // effects are parsed, so a template whose effects fail keeps its mute entry but gets no
        // effectWrapper entry, and startPreviewVideo skips it.
        String use_original_sound = mTemplateParser.parseTemplateMute(templateConfig);
        if (use_original_sound == null) {
            Log.i(TAG, "use_original_sound is null");
            use_original_sound = "1";
        }
        templateMute.put(templateId, use_original_sound);
        Log.i(TAG, "templateMute" + "  " + use_original_sound);
        Map<Constants.EFFECT_TYPE, List> effectInfo = mTemplateParser.parseTemplateJson(templateConfig);
        if (effectInfo == null) {
            Log.i(TAG, "effect parse failed");
            return;
        }

        if (mPlayerManager == null) {
            mPlayerManager = new CreativePlayManager(this);
        }

        effectWrapper.put(templateId, effectInfo);
    }

    public void setShareRenderContext() {
        // Must be called on a thread with a current EGL context, since eglGetCurrentContext
        // returns EGL_NO_CONTEXT otherwise. The captured context is later handed to initPlayer.
        eglContext = EGL14.eglGetCurrentContext();
        Log.i(TAG, "setShareRenderContext");
    }

    public void startPreviewVideo(String templateId, boolean loop, int openingScaleMode) {
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            Log.i(TAG, "startPreviewVideo no EGL_NO_CONTEXT, thread = " + Thread.currentThread());
            MessageUtils.sendStartPreviewFailed();
            return;
        }
        Log.i(TAG, "startPreviewVideo is not EGL_NO_CONTEXT, thread = " + Thread.currentThread());
        if (mPlayerManager != null) {
            //create custom  texture, once: a player that is kept renders on into the first one
            createSurface();
            CGSize size = mPathManager.getNaturalSize();
            mPlayerManager.initPlayer(eglContext, surface, (int)size.width, (int)size.height, loop);
            // An empty id builds with no effects and original sound "1", and a stored id uses its
            // effects and mute entry. Any other id, null included, leaves the player started with
            // no template built.
            if (templateId != null && "".equals(templateId)) {
                mPlayerManager.templateBuild("", null, mPathManager, "1", openingScaleMode);
            } else if (effectWrapper.containsKey(templateId)) {
                mPlayerManager.templateBuild(templateId, effectWrapper.get(templateId), mPathManager, templateMute.get(templateId), openingScaleMode);
            }
        }
    }

    public int getTextureId() {
        Log.i(TAG, "unity get textureid-" + textureId);
        return textureId;
    }

    public void exportVideo(){
        if (mPlayerManager != null) {
            mPlayerManager.export(mPathManager.exportDir, mPathManager.createFileName(), mConstants.getBitRate());
        }
    }

    public void cancelExport() {
        if(mPlayerManager != null) {
            mPlayerManager.cancelExport();
        }
    }


    /**
     * Releases the player before the surface it renders into, then drops the path manager and
     * parser, so initGameTemplate must run again before further setup. mConstants and templateMute
     * are kept.
     */
    public void cleanSdkMemory() {
        if (mPlayerManager != null) {
            mPlayerManager.release();
            mPlayerManager = null;
        }
        releaseSurface();

        if (effectWrapper != null) {
            effectWrapper.clear();
        }

        if (mPathManager != null) {
            mPathManager = null;
        }

        if (mTemplateParser != null) {
            mTemplateParser.release();
            mTemplateParser = null;
        }
    }

    public long getCurrentPlayingTime() {
        return mCurrentPlayTime;
    }

    public long getPlayTime() {
        return mPlayTime;
    }

    public void pauseVideo(){
        if (mPlayerManager != null) {
            mPlayerManager.pause();
        }
    }

    public void continueVideo() {
        if (mPlayerManager != null) {
            mPlayerManager.play();
        }
    }

    public void seekVideo(long currentTime) {
        Log.i(TAG, "seekVideo time = " + currentTime);
        if (mPlayerManager != null) {
            // Milliseconds to seconds as a float: 1500 gives CMTime(1.5).
            mPlayerManager.seekToTime(new CMTime(currentTime * 1.0f / 1000));
        }
    }

    /**
     * Releases only the player inside the manager, which is kept, so a later startPreviewVideo can
     * start it again on a fresh surface.
     */
    public void closeVideo() {
        Log.i(TAG, "closeVideo");
        if(mPlayerManager != null) {
            mPlayerManager.releasePlayer();
        }
        releaseSurface();
    }

    private void createSurface() {
        // Creates at most one texture, SurfaceTexture and Surface. Later calls reuse them until
        // releaseSurface.
        if (surfaceTexture == null) {
            surfaceTextureId = RenderContext.createTexture(GLES20.GL_TEXTURE_2D);
            surfaceTexture = new SurfaceTexture(surfaceTextureId);
            surface = new Surface(surfaceTexture);
        }
    }

    private void releaseSurface() {
        // The Surface is released before the SurfaceTexture it wraps. glDeleteTextures acts on
        // whichever GL context is current on the calling thread.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
            GLES20.glDeleteTextures(1, new int[]{surfaceTextureId}, 0);
        }
    }

    public void addTailVideo(String sourceVideoPath, String tailJson, String exportDir) {
        TailAdapter mTailAdapter = new TailAdapter(sourceVideoPath, exportDir);
        // Before initGameTemplate no Constants exist, so a fixed 3000000 bitrate is used;
        // otherwise the configured one is used.
        if (mConstants == null) {
            mTailAdapter.buildTail(tailJson, 3000000);
        } else {
            mTailAdapter.buildTail(tailJson, mConstants.getBitRate());
        }
    }

    public void setDestroyEglContext(boolean isDestroy) {
        try {
            // The flag is static, so it applies to RenderContext as a whole rather than to this
            // manager.
            RenderContext.DESTROY_SHARED_EGL_CONTEXT = isDestroy;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void openTAVLoggerProxy(int logLevel, boolean enable, String logPath){
        // logLevel only gates the call: values of 0 or less skip it, and the level itself is not
        // passed on.
        if(logLevel > 0){
            TAVLoggerProxy.init(enable, logPath);
        }
    }

}
