/*
 * Stand-in for libWGRecorder.so, the in-game music recorder that NDKHelper loads when
 * DefaultSettings.getSupportMusicInGame() is on (host side, not rebuilt here). No Java code
 * declares natives of it, so it holds none.
 */
#include <jni.h>
