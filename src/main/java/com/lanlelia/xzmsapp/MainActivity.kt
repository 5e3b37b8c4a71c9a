/*
 * Hosts Flutter content in an Android activity, using FlutterActivity's default behavior
 * unchanged.
 */
package com.lanlelia.xzmsapp

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()
