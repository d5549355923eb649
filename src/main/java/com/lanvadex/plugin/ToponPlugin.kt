/*
 * Bridges Flutter to ToponAdManager: calls on the "topon_plugin" channel are read into viewId and
 * adUnitId and passed to the manager, and a platform view factory builds a FrameLayout that a
 * native ad is loaded into. The application context is kept from engine attach for initSdk, and
 * the current Activity is kept only between activity attach and detach. Every load goes through
 * withActivity, so a load with no Activity becomes an onAdFailed callback and never reaches the
 * manager. Engine detach drops the call handler and calls ToponAdManager.cleanup.
 */
package com.lanvadex.plugin

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** Flutter 插件入口 */
class ToponPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private var context: Context? = null
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        MethodChannel(binding.binaryMessenger, "topon_plugin").setMethodCallHandler(this)
        ToponAdManager.setupChannel(binding.binaryMessenger)
        binding.platformViewRegistry.registerViewFactory("topon_plugin/native_ad", object : PlatformViewFactory() {
            override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
                // Args must be a map with string viewId and adUnitId and int width and height; a
                // missing key or another type makes a cast throw inside create.
                val params = args as Map<*, *>
                val adViewId = params["viewId"] as String
                val container = FrameLayout(context)
                withActivity(adViewId, "native") {
                    ToponAdManager.loadNativeAdIntoView(it, adViewId, params["adUnitId"] as String, container, params["width"] as Int, params["height"] as Int)
                }
                // Returns the same container that was passed to the manager, so whatever the
                // manager puts into it is what this view shows.
                return PlatformView { container }
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        MethodChannel(binding.binaryMessenger, "topon_plugin").setMethodCallHandler(null)
        ToponAdManager.cleanup()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Missing ids become empty strings rather than null, so such a load still reaches the
        // manager and fails there through a callback.
        val viewId = call.argument<String>("viewId") ?: ""
        val adUnitId = call.argument<String>("adUnitId") ?: ""
        // initSdk and unknown methods return early so the result is answered once; every other
        // branch falls through to success(null), which only means the call was handed on, since
        // load outcomes arrive later as callbacks. initSdk throws if called before
        // onAttachedToEngine has set context.
        when (call.method) {
            "initSdk" -> return result.success(ToponAdManager.initSdk(context!!, call.argument<String>("appId") ?: ""))
            "loadSplashAd" -> withActivity(viewId, "splash") { ToponAdManager.loadSplashAd(it, viewId, adUnitId) }
            "loadInterstitialAd" -> withActivity(viewId, "interstitial") { ToponAdManager.loadInterstitialAd(it, viewId, adUnitId) }
            "loadRewardAd" -> withActivity(viewId, "reward") {
                // userId and customData may be null when Dart omits them.
                ToponAdManager.loadRewardAd(it, viewId, adUnitId, call.argument("userId"), call.argument("customData"))
            }
            "cleanup" -> ToponAdManager.cleanup()
            else -> return result.notImplemented()
        }
        result.success(null)
    }

    /**
     * let(load) yields Unit, which is never null, so the elvis branch runs only when activity is
     * null; for example, loadSplashAd after onDetachedFromActivity sends onAdFailed with adType
     * "splash" for that viewId.
     */
    private fun withActivity(viewId: String, adType: String, load: (Activity) -> Unit) {
        activity?.let(load) ?: ToponAdManager.sendCallback(viewId, adType, "onAdFailed", mapOf("success" to false, "message" to "Activity 未就绪"))
    }
}
