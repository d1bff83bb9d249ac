/*
 * Stand-in for libselfadaption, the native shared-memory reader of the performance adaption SDK
 * (not in the tree). It maps the service's shared memory from its fd and reads each index that
 * was described to it (id -> start, length in bytes; 1, 2 or 4, little-endian signed) for real.
 * readASMemoryData answers {status, value} with the SDK's error codes as status.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>

#define MAX_INDICES 512

enum {
    OK = 0, NOT_INITIALIZED = -6, NO_INDEX_ID = -10017, LENGTH_OVERFLOW = -10020, INT_SIZE_INVALID = -10021
};

static struct { int id, start, length, maximum, minimum; } descs[MAX_INDICES];
static int descCount;
static unsigned char *memory;
static long memorySize;
static int logEnabled;

JNIEXPORT void JNICALL Java_com_belmeno_mgpa_selfadaption_GameAdaptionNative_jniInitialize(
        JNIEnv *env, jclass cls, jboolean enableLog) {
    logEnabled = enableLog;
}

JNIEXPORT jlong JNICALL Java_com_belmeno_mgpa_selfadaption_GameAdaptionNative_getASMemorySize(
        JNIEnv *env, jclass cls, jint fd) {
    struct stat st;
    return fstat(fd, &st) == 0 ? (jlong) st.st_size : -1;
}

JNIEXPORT jint JNICALL Java_com_belmeno_mgpa_selfadaption_GameAdaptionNative_releaseASMemory(JNIEnv *env, jclass cls) {
    if (memory) {
        munmap(memory, memorySize);
    }
    memory = NULL;
    memorySize = 0;
    descCount = 0;
    return OK;
}

JNIEXPORT jint JNICALL Java_com_belmeno_mgpa_selfadaption_GameAdaptionNative_setASMemoryFD(
        JNIEnv *env, jclass cls, jint fd) {
    long size = (long) Java_com_belmeno_mgpa_selfadaption_GameAdaptionNative_getASMemorySize(env, cls, fd);
    if (size <= 0) {
        return -1;
    }
    void *mapped = mmap(NULL, size, PROT_READ, MAP_SHARED, fd, 0);
    if (mapped == MAP_FAILED) {
        return -1;
    }
    Java_com_belmeno_mgpa_selfadaption_GameAdaptionNative_releaseASMemory(env, cls);
    memory = mapped;
    memorySize = size;
    return OK;
}

JNIEXPORT void JNICALL Java_com_belmeno_mgpa_selfadaption_GameAdaptionNative_setASMemoryDescription(
        JNIEnv *env, jclass cls, jint id, jint start, jint length, jint maximum, jint minimum) {
    int i = 0;
    while (i < descCount && descs[i].id != id) {
        i++;
    }
    if (i == MAX_INDICES) {
        return;
    }
    if (i == descCount) {
        descCount++;
    }
    descs[i].id = id;
    descs[i].start = start;
    descs[i].length = length;
    descs[i].maximum = maximum;
    descs[i].minimum = minimum;
}

JNIEXPORT jintArray JNICALL Java_com_belmeno_mgpa_selfadaption_GameAdaptionNative_readASMemoryData(
        JNIEnv *env, jclass cls, jint id) {
    jint result[2] = {NO_INDEX_ID, 0};
    if (!memory) {
        result[0] = NOT_INITIALIZED;
    }
    for (int i = 0; memory && i < descCount; i++) {
        if (descs[i].id != id) {
            continue;
        }
        int start = descs[i].start, length = descs[i].length;
        if (length != 1 && length != 2 && length != 4) {
            result[0] = INT_SIZE_INVALID;
        } else if (start < 0 || (long) start + length > memorySize) {
            result[0] = LENGTH_OVERFLOW;
        } else {
            uint32_t raw = 0;
            for (int b = 0; b < length; b++) {
                raw |= (uint32_t) memory[start + b] << (8 * b);
            }
            int shift = 32 - 8 * length;
            result[0] = OK;
            result[1] = (int32_t) (raw << shift) >> shift;
        }
        break;
    }
    jintArray array = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, array, 0, 2, result);
    return array;
}
