/* Stand-in for the TDataMaster SDK's native library: the SDK's work is done by its Java
 * stand-in (com.tdatamaster.tdm.TDataMaster), so this library only loads. */
#include <jni.h>

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
