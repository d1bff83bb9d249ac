// Stand-in for the GCloud Voice SDK's engine (vendor SDK with a native library and a speech
// service, served by no registry). It keeps the engine's order of calls (app info, init, Init,
// then mode and message key) and answers through the notify object only from Poll(), as the real
// engine does. The host has no microphone and no speech service: a recording captures nothing and
// is recognised as silence (empty text), with its real duration.
package com.gcloudsdk.gcloud.voice;

import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

public class GCloudVoiceEngine {
    public static final int GCLOUD_VOICE_SUCC = 0;
    public static final int GCLOUD_VOICE_PARAM_INVALID = 4097;
    public static final int GCLOUD_VOICE_NEED_SETAPPINFO = 4098;
    public static final int GCLOUD_VOICE_NEED_INIT = 4105;
    public static final int GCLOUD_VOICE_MODEMISMATCH_ERR = 4102;
    public static final int GCLOUD_VOICE_NEED_AUTHKEY = 12289;
    public static final int GCLOUD_VOICE_RECORDING_ERR = 12290;
    public static final int MODE_STT = 3;
    /** Result codes the engine gives with a recognised recording. */
    public static final int STREAM_SPEECH_TO_TEXT_SUCC = 0x5001;
    public static final int RSTS_SUCC = 0xA001;

    private static final GCloudVoiceEngine INSTANCE = new GCloudVoiceEngine();

    private final Queue<Consumer<IGCloudVoiceNotify>> pending = new ArrayDeque<>();
    private String appId;
    private String openId;
    private Application application;
    private Activity activity;
    private boolean inited;
    private boolean paused;
    private int mode = -1;
    private boolean keyApplied;
    private IGCloudVoiceNotify notify;
    private Recording recording;

    private static final class Recording {
        final String path;
        final long startMs = System.currentTimeMillis();
        final boolean translate;
        final int srcLang;
        final int targetLang;

        Recording(String path, boolean translate, int srcLang, int targetLang) {
            this.path = path;
            this.translate = translate;
            this.srcLang = srcLang;
            this.targetLang = targetLang;
        }
    }

    public static GCloudVoiceEngine getInstance() {
        return INSTANCE;
    }

    public synchronized int SetAppInfo(String appId, String appKey, String openId) {
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty() || openId == null || openId.isEmpty()) {
            return GCLOUD_VOICE_PARAM_INVALID;
        }
        this.appId = appId;
        this.openId = openId;
        return GCLOUD_VOICE_SUCC;
    }

    public synchronized int SetServerInfo(String serverInfo) {
        return serverInfo == null || serverInfo.isEmpty() ? GCLOUD_VOICE_PARAM_INVALID : GCLOUD_VOICE_SUCC;
    }

    public synchronized void init(Application application, Activity activity) {
        this.application = application;
        this.activity = activity;
    }

    /** The activity the engine was last initialised with (its permission prompts start from it). */
    public synchronized Activity getActivity() {
        return activity;
    }

    public synchronized int Init() {
        if (appId == null) {
            return GCLOUD_VOICE_NEED_SETAPPINFO;
        }
        if (application == null) {
            return GCLOUD_VOICE_NEED_INIT;
        }
        inited = true;
        return GCLOUD_VOICE_SUCC;
    }

    public synchronized int SetNotify(IGCloudVoiceNotify notify) {
        this.notify = notify;
        return GCLOUD_VOICE_SUCC;
    }

    public synchronized int SetMode(int mode) {
        if (!inited) {
            return GCLOUD_VOICE_NEED_INIT;
        }
        this.mode = mode;
        return GCLOUD_VOICE_SUCC;
    }

    public synchronized int ApplyMessageKey(int timeoutMs) {
        if (!inited) {
            return GCLOUD_VOICE_NEED_INIT;
        }
        keyApplied = true;
        pending.add(n -> n.OnApplyMessageKey(GCLOUD_VOICE_SUCC));
        return GCLOUD_VOICE_SUCC;
    }

    /** Delivers what happened since the last poll to the notify object, on the caller's thread. */
    public int Poll() {
        while (true) {
            Consumer<IGCloudVoiceNotify> event;
            IGCloudVoiceNotify target;
            synchronized (this) {
                if (!inited || paused) {
                    return GCLOUD_VOICE_SUCC;
                }
                event = pending.poll();
                target = notify;
            }
            if (event == null) {
                return GCLOUD_VOICE_SUCC;
            }
            if (target != null) {
                event.accept(target);
            }
        }
    }

    public synchronized int Pause() {
        paused = true;
        return GCLOUD_VOICE_SUCC;
    }

    public synchronized int Resume() {
        paused = false;
        return GCLOUD_VOICE_SUCC;
    }

    public synchronized int StartRecording(String filePath) {
        return startRecording(filePath, false, 0, 0);
    }

    public synchronized int RSTSStartRecording(int srcLang, int[] targetLangs, int targetCount, int mode, int timeoutMs, String filePath) {
        if (targetLangs == null || targetCount < 1 || targetLangs.length < targetCount) {
            return GCLOUD_VOICE_PARAM_INVALID;
        }
        return startRecording(filePath, true, srcLang, targetLangs[0]);
    }

    private int startRecording(String filePath, boolean translate, int srcLang, int targetLang) {
        if (!inited) {
            return GCLOUD_VOICE_NEED_INIT;
        }
        if (mode != MODE_STT) {
            return GCLOUD_VOICE_MODEMISMATCH_ERR;
        }
        if (!keyApplied) {
            return GCLOUD_VOICE_NEED_AUTHKEY;
        }
        if (recording != null) {
            return GCLOUD_VOICE_RECORDING_ERR;
        }
        if (filePath == null) {
            return GCLOUD_VOICE_PARAM_INVALID;
        }
        recording = new Recording(filePath, translate, srcLang, targetLang);
        return GCLOUD_VOICE_SUCC;
    }

    public synchronized int StopRecording() {
        return stopRecording(false);
    }

    public synchronized int RSTSStopRecording() {
        return stopRecording(true);
    }

    private int stopRecording(boolean translate) {
        final Recording r = recording;
        if (r == null || r.translate != translate) {
            return GCLOUD_VOICE_RECORDING_ERR;
        }
        recording = null;
        final int durationMs = (int) (System.currentTimeMillis() - r.startMs);
        final String fileId = openId + "_" + new File(r.path).getName() + "_" + r.startMs;
        if (translate) {
            pending.add(n -> n.OnRSTS(RSTS_SUCC, r.srcLang, r.targetLang, "", "", "", durationMs, fileId));
        } else {
            pending.add(n -> n.OnStreamSpeechToText(STREAM_SPEECH_TO_TEXT_SUCC, 0, "", r.path));
        }
        return GCLOUD_VOICE_SUCC;
    }
}
