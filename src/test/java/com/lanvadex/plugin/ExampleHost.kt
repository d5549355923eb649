/*
 * Plays both the Flutter engine and Dart for the plugin: as BinaryMessenger it keeps the plugin's
 * call handler and records every message the plugin sends back, and as PlatformViewRegistry it
 * keeps the native-ad factory. Helpers drive the plugin as Dart and a user would: call() invokes
 * the stored handler and returns its answer, and tap() clicks views by their text. Each action
 * idles the Robolectric main looper, since loads and their callbacks are posted there. start()
 * must run before call() or nativeAd(), because the handler and factory are set only during engine
 * attach.
 */
package com.lanvadex.plugin

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.*
import io.flutter.plugin.platform.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The example: plays Flutter and Dart, prints what Dart receives. The tests use it too. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost : BinaryMessenger, PlatformViewRegistry {
    val plugin = ToponPlugin()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * One entry per call the plugin sends to Dart, holding that call's argument map; methods()
     * reads and clears it.
     */
    val callbacks = mutableListOf<Map<*, *>>()
    private val binding = FlutterPluginBinding(activity.applicationContext, this, this)
    private var handler: MethodChannel.MethodCallHandler? = null
    private lateinit var nativeAdFactory: PlatformViewFactory

    /**
     * The channel name is ignored, so sends from every channel land in one list; non-map arguments
     * make the cast throw.
     */
    override fun send(channel: String, call: MethodCall) {
        callbacks += call.arguments as Map<*, *>
        println("Dart <- ${call.arguments}")
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        this.handler = handler
    }

    /**
     * Keeps only the last factory registered, whatever its view type id.
     */
    override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) = true.also { nativeAdFactory = factory }

    fun start() {
        plugin.onAttachedToEngine(binding)
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
    }

    fun stop() = plugin.onDetachedFromEngine(binding)

    fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        var answer: Any? = null
        // notImplemented leaves answer null, so an unknown method and a method answered with
        // success(null) both return null.
        handler!!.onMethodCall(MethodCall(method, mapOf(*args)), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() {}
        })
        // Lets posted load results run before returning, so their callbacks are already in
        // callbacks.
        idle()
        return answer
    }

    /**
     * Clicks, for each text in turn, the last view whose text contains it; later-added views come
     * last in the search, so the ad on top wins, and no match throws.
     */
    fun tap(vararg texts: String) = texts.forEach { text ->
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.last().performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the method names recorded so far and empties the list, so each check sees only new
     * callbacks.
     */
    fun methods() = callbacks.map { it["method"] }.also { callbacks.clear() }

    fun splash() = call("loadSplashAd", "viewId" to "splash1", "adUnitId" to "b_splash")

    fun interstitial(adUnitId: String) = call("loadInterstitialAd", "viewId" to "inter1", "adUnitId" to adUnitId)

    fun reward() = call("loadRewardAd", "viewId" to "reward1", "adUnitId" to "b_reward", "userId" to "u1")

    fun nativeAd() {
        val args = mapOf("viewId" to "native1", "adUnitId" to "b_native", "width" to 300, "height" to 200)
        // No engine places the platform view here, so the host adds it to the Activity itself at
        // 300 by 200.
        activity.addContentView(nativeAdFactory.create(activity, 1, args).getView(), ViewGroup.LayoutParams(300, 200))
        idle()
    }

    @Test
    fun run() {
        start()
        println("initSdk -> " + call("initSdk", "appId" to "a_demo"))
        splash()
        tap("广告", "跳过")
        interstitial("b_inter")
        tap("广告", "关闭")
        reward()
        tap("广告", "关闭")
        nativeAd()
        tap("广告")
        // A blank ad unit id takes the failed-load path.
        interstitial("")
        stop()
    }
}
