// Stand-in for Flutter's platform views (not rebuilt).
package io.flutter.plugin.platform

import android.content.Context
import android.view.View

/**
 * Flutter's PlatformView also requires dispose().
 */
fun interface PlatformView {
    fun getView(): View
}

abstract class PlatformViewFactory {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}
