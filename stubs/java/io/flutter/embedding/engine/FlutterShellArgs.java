// Stand-in for the Flutter engine's embedding API: the engine's start arguments, some taken
// from an intent's extras.
package io.flutter.embedding.engine;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class FlutterShellArgs {
    /**
     * Only these four boolean extras are read; the engine's fromIntent also reads others, such as
     * trace-skia.
     */
    private static final String[] FLAGS = {"trace-startup", "start-paused", "verbose-logging", "enable-dart-profiling"};
    private final List<String> args = new ArrayList<>();

    public static FlutterShellArgs fromIntent(Intent intent) {
        FlutterShellArgs shellArgs = new FlutterShellArgs();
        for (String flag : FLAGS) {
            if (intent.getBooleanExtra(flag, false)) shellArgs.add("--" + flag);
        }
        String dartFlags = intent.getStringExtra("dart-flags");
        if (dartFlags != null) shellArgs.add("--dart-flags=" + dartFlags);
        return shellArgs;
    }

    public void add(String arg) {
        args.add(arg);
    }

    public void remove(String arg) {
        args.remove(arg);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
