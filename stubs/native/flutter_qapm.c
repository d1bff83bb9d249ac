/*
 * Stand-in for libflutter_qapm, the native side of flutter_qapm's slow-function monitor (host
 * library, not in the tree). setFlutterUIThread keeps the UI thread's tid; sendSignal takes that
 * thread's stack now (the Java thread whose name is the tid's /proc comm, its frames through
 * Thread.getAllStackTraces); slowStackDescription hands the last stack taken back as lines.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jlong ui_tid = -1;
static jobjectArray stack; /* String[] of the last stack taken, a global ref */
static jclass thread_class, string_class;

JNIEXPORT void JNICALL Java_com_alletia_flutter_1qapm_slow_1function_SlowFunctionMonitor_nativeInit(
        JNIEnv *env, jobject self) {
    thread_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Thread"));
    string_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
}

JNIEXPORT void JNICALL Java_com_alletia_flutter_1qapm_slow_1function_SlowFunctionMonitor_setFlutterUIThread(
        JNIEnv *env, jobject self, jlong tid) {
    ui_tid = tid;
}

/* The stack of the Java thread named comm, as lines; NULL when there is none. */
static jobjectArray stack_of(JNIEnv *env, const char *comm) {
    jclass map_class = (*env)->FindClass(env, "java/util/Map");
    jclass set_class = (*env)->FindClass(env, "java/util/Set");
    jclass object_class = (*env)->FindClass(env, "java/lang/Object");
    jobject all = (*env)->CallStaticObjectMethod(env, thread_class,
            (*env)->GetStaticMethodID(env, thread_class, "getAllStackTraces", "()Ljava/util/Map;"));
    jobjectArray threads = (*env)->CallObjectMethod(env,
            (*env)->CallObjectMethod(env, all, (*env)->GetMethodID(env, map_class, "keySet", "()Ljava/util/Set;")),
            (*env)->GetMethodID(env, set_class, "toArray", "()[Ljava/lang/Object;"));
    jmethodID get_name = (*env)->GetMethodID(env, thread_class, "getName", "()Ljava/lang/String;");
    jmethodID to_string = (*env)->GetMethodID(env, object_class, "toString", "()Ljava/lang/String;");
    for (jsize i = 0; i < (*env)->GetArrayLength(env, threads); i++) {
        jobject thread = (*env)->GetObjectArrayElement(env, threads, i);
        jstring name = (*env)->CallObjectMethod(env, thread, get_name);
        const char *text = (*env)->GetStringUTFChars(env, name, NULL);
        /* the comm is the thread's name cut to 15 bytes */
        int same = strncmp(text, comm, 15) == 0;
        (*env)->ReleaseStringUTFChars(env, name, text);
        (*env)->DeleteLocalRef(env, name);
        if (!same) {
            (*env)->DeleteLocalRef(env, thread);
            continue;
        }
        jobjectArray frames = (*env)->CallObjectMethod(env, all,
                (*env)->GetMethodID(env, map_class, "get", "(Ljava/lang/Object;)Ljava/lang/Object;"), thread);
        jsize n = (*env)->GetArrayLength(env, frames);
        jobjectArray lines = (*env)->NewObjectArray(env, n, string_class, NULL);
        for (jsize j = 0; j < n; j++) {
            jobject frame = (*env)->GetObjectArrayElement(env, frames, j);
            (*env)->SetObjectArrayElement(env, lines, j, (*env)->CallObjectMethod(env, frame, to_string));
            (*env)->DeleteLocalRef(env, frame);
        }
        return lines;
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_alletia_flutter_1qapm_slow_1function_SlowFunctionMonitor_sendSignal(
        JNIEnv *env, jobject self) {
    char path[64], comm[32] = "";
    snprintf(path, sizeof path, "/proc/self/task/%lld/comm", (long long) ui_tid);
    jobjectArray lines = NULL;
    FILE *f = fopen(path, "r");
    if (f) {
        if (fgets(comm, sizeof comm, f)) comm[strcspn(comm, "\n")] = 0;
        fclose(f);
        lines = stack_of(env, comm);
    }
    if (stack) (*env)->DeleteGlobalRef(env, stack);
    stack = lines ? (*env)->NewGlobalRef(env, lines) : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_alletia_flutter_1qapm_slow_1function_SlowFunctionMonitor_slowStackDescription(
        JNIEnv *env, jobject self) {
    return stack ? stack : (*env)->NewObjectArray(env, 0, string_class, NULL);
}
