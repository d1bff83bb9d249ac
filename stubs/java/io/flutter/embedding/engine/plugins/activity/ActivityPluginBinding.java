// Stand-in for the Flutter engine's embedding API: the activity a plugin is attached to.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    /**
     * Only the activity here; the engine's binding also has getLifecycle and result and permission
     * listeners.
     */
    Activity getActivity();
}
