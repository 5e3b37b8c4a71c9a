// Stand-in for Flutter's embedding: what an ActivityAware plugin gets of the host activity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
