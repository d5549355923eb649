// Stand-in for Flutter's activity hooks (not rebuilt).
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

class ActivityPluginBinding(val activity: Activity)

/**
 * Flutter also has configuration-change reattach hooks.
 */
interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
