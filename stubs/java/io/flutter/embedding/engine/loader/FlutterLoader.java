// Stand-in for the Flutter engine's loader, with the extra settings of the modified engine this
// app is built for (custom assets path, custom VM/isolate snapshot data, Dart VM leak switch):
// they are kept and used where the loader answers (the app bundle path is the custom assets path
// when one is set).
package io.flutter.embedding.engine.loader;

import java.io.File;

public class FlutterLoader {
    private static final String DEFAULT_FLUTTER_ASSETS_DIR = "flutter_assets";
    private String customAssetsPath;
    private String customVmSnapshotData;
    private String customIsolateSnapshotData;
    private boolean dartVmLeakSwitch;

    public String findAppBundlePath() {
        return customAssetsPath != null ? customAssetsPath : DEFAULT_FLUTTER_ASSETS_DIR;
    }

    public String getLookupKeyForAsset(String asset) {
        return findAppBundlePath() + File.separator + asset;
    }

    public String getCustomAssetsPath() {
        return customAssetsPath;
    }

    public void setCustomAssetsPath(String path) {
        customAssetsPath = path;
    }

    public void setCustomVmSnapshotData(String path) {
        customVmSnapshotData = path;
    }

    public void setCustomIsolateSnapshotData(String path) {
        customIsolateSnapshotData = path;
    }

    public void setDartVmLeakSwitch(boolean leak) {
        dartVmLeakSwitch = leak;
    }
}
