// Stand-in for the TopOn ad SDK (not rebuilt). A load fails before init or for a blank placement id;
// a shown ad is a solid block 广告 (tap: click) and a button that ends it.
package com.anythink.core.api

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

class ATAdInfo

class AdError(val code: String, val desc: String)

object ATSDK {
    internal var isInitialized = false

    fun init(context: Context, appId: String) {
        isInitialized = true
    }
}

/**
 * Results always come from one main-looper post with no network request, so they appear only after
 * the looper idles; the real SDK fetches ads over the network.
 */
fun stubLoad(placementId: String, onLoaded: () -> Unit, onFail: (AdError) -> Unit) {
    Handler(Looper.getMainLooper()).post {
        when {
            !ATSDK.isInitialized -> onFail(AdError("1001", "SDK 未初始化"))
            placementId.isBlank() -> onFail(AdError("1002", "广告位 ID 为空"))
            else -> onLoaded()
        }
    }
}

fun adPlaceholder(context: Context, button: String?, onClick: () -> Unit, onEnd: () -> Unit = {}): FrameLayout {
    val root = FrameLayout(context)
    root.addView(TextView(context).apply {
        text = "广告"
        setTextColor(Color.WHITE)
        setBackgroundColor(0xFF1565C0.toInt())
        setOnClickListener { onClick() }
    }, MATCH_PARENT, MATCH_PARENT)
    if (button != null) root.addView(Button(context).apply {
        text = button
        setOnClickListener {
            (root.parent as? ViewGroup)?.removeView(root)
            onEnd()
        }
    }, WRAP_CONTENT, WRAP_CONTENT)
    return root
}

fun showOverActivity(activity: Activity, onClick: () -> Unit, onClose: () -> Unit) =
    activity.addContentView(adPlaceholder(activity, "关闭", onClick, onClose), ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
