/*
 * Declares MainActivity, the activity a widget tap starts, adding nothing to FlutterActivity.
 */
package io.torbeto.vocaland

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
