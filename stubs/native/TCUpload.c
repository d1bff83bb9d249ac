/*
 * Stand-in for libTCUpload, the game's native side of the cloud upload bridge (host program, not
 * in the tree). It hands every upload event on to the game, here the Unity stand-in:
 * UnityPlayer.UnitySendMessage("TCloudUploadNative", "nativePostUploadEvent",
 * "EVENT,SESSION,PROGRESS,MESSAGE").
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT void JNICALL Java_com_tencent_pandora_libtcloudupload_TCloudUpload_nativePostUploadEvent(
        JNIEnv *env, jclass cls, jint event, jint session, jint progress, jstring msg) {
    const char *text = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : "";
    size_t size = strlen(text) + 48;
    char *line = malloc(size);
    snprintf(line, size, "%d,%d,%d,%s", event, session, progress, text);
    if (msg) {
        (*env)->ReleaseStringUTFChars(env, msg, text);
    }
    jclass unity = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
    if (unity) {
        jmethodID send = (*env)->GetStaticMethodID(env, unity, "UnitySendMessage",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        (*env)->CallStaticVoidMethod(env, unity, send, (*env)->NewStringUTF(env, "TCloudUploadNative"),
                (*env)->NewStringUTF(env, "nativePostUploadEvent"), (*env)->NewStringUTF(env, line));
    }
    free(line);
}
