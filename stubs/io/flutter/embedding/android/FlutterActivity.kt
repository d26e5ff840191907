// Stand-in for the Flutter engine's FlutterActivity, which hosts the app's Dart screens and which no
// registry here serves: a plain Activity, so that MainActivity compiles and opens.
package io.flutter.embedding.android

import android.app.Activity

/**
 * Empty subclass; unlike Flutter's, it starts no engine.
 */
open class FlutterActivity : Activity()
