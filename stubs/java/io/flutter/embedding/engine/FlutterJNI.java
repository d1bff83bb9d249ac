// Stand-in for the Flutter engine's embedding API: the engine's native interface (no native
// engine runs here).
package io.flutter.embedding.engine;

public class FlutterJNI {
}
