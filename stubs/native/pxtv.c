/*
 * Stand-in for libpxtv.so, the native PixUI side of the video-URL bridge (host side, not rebuilt
 * here). TVKit posts each (vid, url or error text) to it; it hands them on by logging them with
 * android.util.Log under the tag "pxtv", as "event VID URL" or "event2 VID URL DELEGATE", with
 * whether they came on the main thread (Looper.getMainLooper() is the current looper).
 */
#include <jni.h>
#include <stdio.h>

static void post(JNIEnv *env, const char *kind, jstring vid, jstring url, jlong delegate, int v2) {
    jclass looper = (*env)->FindClass(env, "android/os/Looper");
    jmethodID my = (*env)->GetStaticMethodID(env, looper, "myLooper", "()Landroid/os/Looper;");
    jmethodID main = (*env)->GetStaticMethodID(env, looper, "getMainLooper", "()Landroid/os/Looper;");
    jobject mine = (*env)->CallStaticObjectMethod(env, looper, my);
    jobject mainLooper = (*env)->CallStaticObjectMethod(env, looper, main);
    int onMain = mine != NULL && (*env)->IsSameObject(env, mine, mainLooper);

    const char *v = vid ? (*env)->GetStringUTFChars(env, vid, NULL) : NULL;
    const char *u = url ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    char line[4096];
    if (v2) {
        snprintf(line, sizeof line, "%s %s %s %lld%s", kind, v ? v : "null", u ? u : "null",
                 (long long) delegate, onMain ? "" : " (not on main thread)");
    } else {
        snprintf(line, sizeof line, "%s %s %s%s", kind, v ? v : "null", u ? u : "null",
                 onMain ? "" : " (not on main thread)");
    }
    if (v) (*env)->ReleaseStringUTFChars(env, vid, v);
    if (u) (*env)->ReleaseStringUTFChars(env, url, u);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "pxtv"), (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_tencent_pixui_TVKit_nativePostEvent(JNIEnv *env, jclass cls, jstring vid, jstring url) {
    post(env, "event", vid, url, 0, 0);
}

JNIEXPORT void JNICALL Java_com_tencent_pixui_TVKit_nativePostEventV2(JNIEnv *env, jclass cls, jstring vid, jstring url, jlong delegate) {
    post(env, "event2", vid, url, delegate, 1);
}
