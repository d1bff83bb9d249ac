// Build settings of the social module's library (com.alletia.flutter.im), as the Android build
// would write them: this build has the Flutter resources in the package, no Conch patches, no
// slice mode, no libapp.so hotfix and keeps the non-critical parts.
package com.alletia.flutter.im;

public final class BuildConfig {
    public static final boolean USE_REMOTE_RES = false;
    public static final boolean CONCH_MODE = false;
    public static final boolean ENABLE_SLICE_MODE = false;
    public static final boolean ENABLE_HOTFIX_APP_SO = false;
    public static final boolean REMOVE_NON_CRITICAL = false;
}
