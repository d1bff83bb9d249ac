/*
 * Stand-in for the TQUIC SDK's native library (libtquic_jni, not served). The stand-in request
 * (com.tencent.tquic.impl) works in Java, so this library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
