/*
 * Stand-in for libGameJoyRecorder.so, the native screen recorder of the screen-record plugin
 * (host side, not rebuilt here). It implements the natives of NDKHelper and ScreenRecordAssistant
 * plainly: on load it tells NDKHelper (JNIOnLoad); it keeps the paths and context it is given; a
 * recording starts by loading the watermark (NDKHelper.setWaterMarkTexture) but has no frames to
 * capture here, so stopping writes the (empty) video file it was asked for and hands it back
 * through ScreenRecordAssistant.onEncodeFinished; a UI-thread handler is handed back by logging
 * it through nsr.Logger.d.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char home_path[4096];
static char video_path[4096];
static int recording;
static jobject context;

static void log_line(JNIEnv *env, const char *msg) {
    jclass logger = (*env)->FindClass(env, "com/rallaria/pandora/nsr/Logger");
    jmethodID d = (*env)->GetStaticMethodID(env, logger, "d", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, logger, d, (*env)->NewStringUTF(env, msg));
}

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass helper = (*env)->FindClass(env, "com/rallaria/pandora/srp/util/NDKHelper");
    if (helper != NULL) {
        jmethodID onLoad = (*env)->GetStaticMethodID(env, helper, "JNIOnLoad", "()V");
        if (onLoad != NULL) (*env)->CallStaticVoidMethod(env, helper, onLoad);
    }
    (*env)->ExceptionClear(env);
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_util_NDKHelper_nativeSetSystemPath(
        JNIEnv *env, jobject thiz, jobject ctx, jstring home, jstring as) {
    copy_string(env, home, home_path, sizeof home_path);
    if (context != NULL) (*env)->DeleteGlobalRef(env, context);
    context = (*env)->NewGlobalRef(env, ctx);
    char line[4200];
    snprintf(line, sizeof line, "recorder home %s", home_path);
    log_line(env, line);
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_util_NDKHelper_nativeRunOnUiThreadHandler(
        JNIEnv *env, jobject thiz, jlong handler) {
    char line[64];
    snprintf(line, sizeof line, "ui thread handler %lld", (long long) handler);
    log_line(env, line);
}

JNIEXPORT jboolean JNICALL Java_com_rallaria_pandora_srp_ScreenRecordAssistant_nativeStartRecord(
        JNIEnv *env, jclass cls, jstring path, jint width, jint height, jboolean audio) {
    copy_string(env, path, video_path, sizeof video_path);
    recording = 1;
    /* the watermark goes into the video: NDKHelper loads it from the assets */
    jclass helper = (*env)->FindClass(env, "com/rallaria/pandora/srp/util/NDKHelper");
    jmethodID mark = (*env)->GetStaticMethodID(env, helper, "setWaterMarkTexture", "(Landroid/content/Context;)Ljava/lang/Object;");
    jobject info = (*env)->CallStaticObjectMethod(env, helper, mark, context);
    int mw = 0, mh = 0;
    if (info != NULL) {
        jclass infoClass = (*env)->GetObjectClass(env, info);
        mw = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, infoClass, "originalWidth", "I"));
        mh = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, infoClass, "originalHeight", "I"));
    }
    char line[4200];
    snprintf(line, sizeof line, "record %dx%d audio=%d watermark %dx%d to %s", width, height, audio, mw, mh, video_path);
    log_line(env, line);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_ScreenRecordAssistant_nativePauseRecord(
        JNIEnv *env, jclass cls, jboolean pause) {
    log_line(env, pause ? "record paused" : "record resumed");
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_ScreenRecordAssistant_nativeStopRecord(
        JNIEnv *env, jclass cls) {
    if (!recording) return;
    recording = 0;
    FILE *f = fopen(video_path, "wb");
    if (f != NULL) fclose(f);
    jmethodID done = (*env)->GetStaticMethodID(env, cls, "onEncodeFinished", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, done, (*env)->NewStringUTF(env, video_path));
}
