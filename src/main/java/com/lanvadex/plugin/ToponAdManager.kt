/*
 * Bridges TopOn ad loading and display to a Flutter Dart layer. Each load call creates an SDK ad
 * object for a caller-chosen viewId and attaches a listener that forwards SDK events as method
 * calls on one callback channel. Splash, interstitial and reward instances are kept in per-type
 * maps, and each is shown as soon as it loads. Native ads are rendered into a container the caller
 * supplies and report their laid-out size once. setupChannel must run first, because callbacks are
 * dropped while the channel is null; listeners remove their viewId on failure or close, and
 * cleanup clears all state.
 */
package com.lanvadex.plugin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATSDK
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitial
import com.anythink.interstitial.api.ATInterstitialListener
import com.anythink.nativead.api.ATNative
import com.anythink.nativead.api.ATNativeAdView
import com.anythink.nativead.api.ATNativeEventListener
import com.anythink.nativead.api.ATNativeNetworkListener
import com.anythink.nativead.api.ATNativePrepareExInfo
import com.anythink.nativead.api.ATNativeView
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoListener
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.anythink.splashad.api.ATSplashAdListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import miaomiaohuan0.DtcLoader
import miaomiaohuan0.hidden.Hidden0

/**
 * TopOn 广告管理器 (Kotlin 实现)
 * 职责：初始化、开屏/插屏/原生/激励视频广告。
 * 所有回调统一通过 MethodChannel("topon_plugin/callback") 回传到 Dart 层。
 */
object ToponAdManager {

    private const val TAG = "ToponAd"
    private const val CALLBACK_CHANNEL = "topon_plugin/callback"

    /**
     * Null until setupChannel runs; while it is null, sendCallbackInternal silently drops every
     * payload.
     */
    private var callbackChannel: MethodChannel? = null

    // 广告实例引用，key 为 viewId
    private val splashAds = mutableMapOf<String, ATSplashAd>()
    /**
     * Keyed by viewId. A key that is present makes the matching load call return early, so a
     * repeated load with the same viewId is ignored until a listener or cleanup removes it.
     */
    private val interstitialAds = mutableMapOf<String, ATInterstitial>()
    private val rewardVideoAds = mutableMapOf<String, ATRewardVideoAd>()
    /**
     * Holds the viewIds whose reward video has already sent onAdShow; Set.add returns false on a
     * repeat, which suppresses duplicate play-start events.
     */
    private val shownViewIds = mutableSetOf<String>()
    /**
     * Works the same way for onReward, so the reward is reported at most once per load of a
     * viewId.
     */
    private val rewardSentViewIds = mutableSetOf<String>()

    /**
     * Only one splash container is tracked, so a second splash shown before the first is dismissed
     * overwrites this reference.
     */
    private var splashContainer: FrameLayout? = null
    /**
     * Guards ATSDK.init so that repeated initSdk calls initialise the SDK only once.
     */
    private var isInitialized = false

    // 注册本类的 native 方法
    init {
        DtcLoader.registerNativesForClass(1, ToponAdManager::class.java)
        Hidden0.special_clinit_1_00(ToponAdManager::class.java)
    }

    fun setupChannel(messenger: BinaryMessenger) {
        callbackChannel = MethodChannel(messenger, CALLBACK_CHANNEL)
    }

    // 回调切到主线程发给 Dart
    private fun sendCallbackInternal(payload: HashMap<String, Any?>) {
        // The channel is read before posting, and the post runs invokeMethod on the main looper.
        // The method name comes from the payload's "method" key, and the whole payload, including
        // that key, is also sent as the arguments.
        val channel = callbackChannel ?: return
        Handler(Looper.getMainLooper()).post { channel.invokeMethod(payload["method"] as String, payload) }
    }

    private fun sendCallback(
        viewId: String,
        method: String,
        extra: Map<String, Any>
    ) {
        // The base map holds viewId and method before extra is merged in, so an extra key with
        // either name would overwrite them. For example, ("a", "onAdLoaded", {success=true}) gives
        // {viewId=a, method=onAdLoaded, success=true}.
        sendCallbackInternal(hashMapOf<String, Any?>("viewId" to viewId, "method" to method).apply { putAll(extra) })
    }

    fun sendCallback(
        viewId: String,
        adType: String,
        method: String,
        extra: Map<String, Any>
    ) {
        // Adds an "adType" entry to the extras before delegating, so the Dart payload carries
        // viewId, method, adType and the extras.
        sendCallback(viewId, method, extra + ("adType" to adType))
    }

    fun initSdk(context: Context, appId: String): Boolean {
        // A blank appId returns false without changing any state. Otherwise the SDK gets the
        // application context rather than the given context.
        if (appId.isBlank()) return false
        if (!isInitialized) ATSDK.init(context.applicationContext, appId)
        isInitialized = true
        return true
    }

    private fun showSplashAd(activity: Activity) {
        // Takes the first ready splash in the map's iteration order, which need not be the one
        // whose listener triggered the call. It returns silently if no splash is ready.
        val splashAd = splashAds.values.firstOrNull { it.isAdReady } ?: return
        val container = FrameLayout(activity)
        // The container covers the activity content at full size and is remembered so that dismiss
        // or cleanup can detach it.
        activity.addContentView(container, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        splashContainer = container
        splashAd.show(activity, container)
    }

    fun loadSplashAd(activity: Activity, viewId: String, adUnitId: String) {
        if (viewId in splashAds) return
        // The flow is load, then SplashListener.onAdLoaded, then showSplashAd; nothing else in
        // this object shows a splash.
        val splashAd = ATSplashAd(activity, adUnitId, SplashListener(viewId, activity))
        splashAds[viewId] = splashAd
        splashAd.loadAd()
    }

    fun loadInterstitialAd(activity: Activity, viewId: String, adUnitId: String) {
        if (viewId in interstitialAds) return
        val interstitial = ATInterstitial(activity, adUnitId)
        // The listener gets the interstitial itself so it can call show on it once loading
        // finishes.
        interstitial.setAdListener(InterstitialListener(viewId, interstitial, activity))
        interstitialAds[viewId] = interstitial
        interstitial.load()
    }

    fun loadNativeAdIntoView(
        activity: Activity,
        viewId: String,
        adUnitId: String,
        container: FrameLayout,
        width: Int,
        height: Int
    ) {
        // The listener is built before the ATNative exists, so it reads the ATNative through this
        // ref. The ref is filled before makeAdRequest, which lets onNativeAdLoaded dereference it
        // with !!. Native requests are not stored in any map, so repeated calls with one viewId
        // each start a new request.
        val atNative = Ref.ObjectRef<ATNative?>()
        // A fresh BooleanRef per request limits onAdReady to at most one callback for each
        // request.
        val request = ATNative(activity, adUnitId, NativeNetworkListener(viewId, atNative, activity, container, Ref.BooleanRef()))
        atNative.element = request
        request.setLocalExtra(mapOf("width" to width, "height" to height))
        request.makeAdRequest()
    }

    fun loadRewardAd(
        activity: Activity,
        viewId: String,
        adUnitId: String,
        userId: String?,
        customData: String?
    ) {
        if (viewId in rewardVideoAds) return
        val rewardVideoAd = ATRewardVideoAd(activity, adUnitId)
        // userId and customData may be null and are passed through to the SDK as they are.
        rewardVideoAd.setLocalExtra(mapOf("userId" to userId, "customData" to customData))
        rewardVideoAd.setAdListener(RewardVideoListener(viewId, rewardVideoAd, activity))
        rewardVideoAds[viewId] = rewardVideoAd
        rewardVideoAd.load()
    }

    fun cleanup() {
        (splashContainer?.parent as? ViewGroup)?.removeView(splashContainer)
        splashContainer = null
        splashAds.clear()
        interstitialAds.clear()
        rewardVideoAds.clear()
        shownViewIds.clear()
        rewardSentViewIds.clear()
    }

    private class SplashListener(
        private val viewId: String,
        private val activity: Activity
    ) : ATSplashAdListener {

        override fun onAdLoaded(isTimeout: Boolean) {
            Log.d(TAG, "开屏-加载成功, isTimeout=$isTimeout")
            sendCallback(viewId, "onAdLoaded", mapOf("success" to true))
            // onAdLoaded reaches Dart before the show attempt.
            showSplashAd(activity)
        }

        override fun onAdLoadTimeout() {
            sendCallback(
                viewId,
                "onAdFailed",
                mapOf(
                    "success" to false,
                    "message" to "加载超时"
                )
            )
            // Removing the entry lets the same viewId be loaded again.
            splashAds.remove(viewId)
        }

        override fun onNoAdError(error: AdError) {
            Log.e(TAG, "开屏-加载失败: ${error.code} - ${error.desc}")
            sendCallback(
                viewId,
                "onAdFailed",
                mapOf(
                    "success" to false,
                    "message" to error.desc
                )
            )
            splashAds.remove(viewId)
        }

        override fun onAdShow(adInfo: ATAdInfo) {
            sendCallback(viewId, "onAdShow", mapOf("success" to true))
        }

        override fun onAdClick(adInfo: ATAdInfo) {
            sendCallback(viewId, "onAdClick", mapOf("success" to true))
        }

        override fun onAdDismiss(adInfo: ATAdInfo, extraInfo: ATSplashAdExtraInfo) {
            sendCallback(viewId, "onAdClose", mapOf("success" to true))
            // Detaches the overlay before clearing the reference, so the splash view does not stay
            // over the activity.
            splashContainer?.let { container ->
                (container.parent as? ViewGroup)?.removeView(container)
            }
            splashContainer = null
            splashAds.remove(viewId)
        }
    }

    private class InterstitialListener(
        private val viewId: String,
        private val interstitial: ATInterstitial,
        private val activity: Activity
    ) : ATInterstitialListener {

        override fun onInterstitialAdLoaded() {
            sendCallback(viewId, "onAdLoaded", mapOf("success" to true))
            // Interstitials are shown the moment they load, right after Dart is notified.
            interstitial.show(activity)
        }

        override fun onInterstitialAdLoadFail(error: AdError) {
            Log.e(TAG, "插屏-加载失败: ${error.code} - ${error.desc}")
            sendCallback(
                viewId,
                "onAdFailed",
                mapOf(
                    "success" to false,
                    "message" to error.desc
                )
            )
            interstitialAds.remove(viewId)
        }

        override fun onInterstitialAdClicked(adInfo: ATAdInfo) {
            sendCallback(viewId, "onAdClick", mapOf("success" to true))
        }

        override fun onInterstitialAdShow(adInfo: ATAdInfo) {
            sendCallback(viewId, "onAdShow", mapOf("success" to true))
        }

        override fun onInterstitialAdClose(adInfo: ATAdInfo) {
            sendCallback(viewId, "onAdClose", mapOf("success" to true))
            // Dropping the entry on close, as on load failure, frees the viewId for another load.
            interstitialAds.remove(viewId)
        }

        override fun onInterstitialAdVideoStart(adInfo: ATAdInfo) {}
        override fun onInterstitialAdVideoEnd(adInfo: ATAdInfo) {}
        override fun onInterstitialAdVideoError(error: AdError) {
            // Video errors are only logged; Dart receives no event for them.
            Log.e(TAG, "插屏-视频错误: ${error.desc}")
        }
    }

    /**
     * Forwards only impressions and clicks; the video callbacks below are empty.
     */
    private class NativeAdEventListener(private val viewId: String) : ATNativeEventListener {

        override fun onAdImpressed(adView: ATNativeAdView, adInfo: ATAdInfo) {
            sendCallback(viewId, "onAdShow", mapOf("success" to true))
        }

        override fun onAdClicked(adView: ATNativeAdView, adInfo: ATAdInfo) {
            sendCallback(viewId, "onAdClick", mapOf("success" to true))
        }

        override fun onAdVideoStart(adView: ATNativeAdView) {}
        override fun onAdVideoEnd(adView: ATNativeAdView) {}
        override fun onAdVideoProgress(adView: ATNativeAdView, progress: Int) {}
    }

    /**
     * 信息流广告加载监听：加载成功后把广告渲染进 container，
     * 待 adView 布局出有效尺寸后回传 onAdReady（附宽高），只回传一次。
     */
    private class NativeNetworkListener(
        private val viewId: String,
        private val atNative: Ref.ObjectRef<ATNative?>,
        private val activity: Activity,
        private val container: FrameLayout,
        private val renderingCompleted: Ref.BooleanRef
    ) : ATNativeNetworkListener {

        override fun onNativeAdLoaded() {
            // onAdLoaded is sent before nativeAd is checked, so Dart can receive onAdLoaded
            // followed by onAdFailed for the same viewId.
            sendCallback(viewId, "onAdLoaded", mapOf("success" to true))

            val nativeAd = atNative.element!!.nativeAd
            if (nativeAd == null) {
                sendCallback(
                    viewId,
                    "onAdFailed",
                    mapOf(
                        "success" to false,
                        "message" to "获取广告对象失败"
                    )
                )
                return
            }

            // The view is created and prepared inside this callback; only attaching it to the
            // container is posted through runOnUiThread.
            val adView = ATNativeView(activity)
            nativeAd.setNativeEventListener(NativeAdEventListener(viewId))
            nativeAd.renderAdContainer(adView, null)
            nativeAd.prepare(adView, ATNativePrepareExInfo())

            activity.runOnUiThread {
                // Clearing the container first replaces any ad previously rendered into it.
                container.removeAllViews()
                container.addView(adView)

                // 监听 adView 的布局尺寸变化
                adView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    // This runs on every layout pass. A pass at 0x0, such as one before measuring,
                    // is skipped; the first pass at, say, 1080x300 sends onAdReady with those
                    // numbers, sets the flag and removes the listener.
                    override fun onGlobalLayout() {
                        // 布局出有效尺寸后立即响应
                        if (adView.width > 0 && adView.height > 0 && !renderingCompleted.element) {
                            renderingCompleted.element = true
                            adView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            Log.d(TAG, "信息流-广告View尺寸已确定: ${adView.width}x${adView.height}")
                            sendCallback(
                                viewId,
                                "onAdReady",
                                mapOf(
                                    "success" to true,
                                    "width" to adView.width,
                                    "height" to adView.height
                                )
                            )
                        }
                    }
                })
            }
        }

        override fun onNativeAdLoadFail(error: AdError) {
            Log.e(TAG, "信息流-加载失败: ${error.code} - ${error.desc}")
            // Unlike the other ad types, no map entry exists here, so a failure needs no cleanup.
            sendCallback(
                viewId,
                "onAdFailed",
                mapOf(
                    "success" to false,
                    "message" to error.desc
                )
            )
        }
    }

    private class RewardVideoListener(
        private val viewId: String,
        private val rewardVideoAd: ATRewardVideoAd,
        private val activity: Activity
    ) : ATRewardVideoListener {

        // 注册本类的 native 回调方法
        companion object {
            init {
                DtcLoader.registerNativesForClass(0, RewardVideoListener::class.java)
                Hidden0.special_clinit_0_90(RewardVideoListener::class.java)
            }
        }

        override fun onRewardedVideoAdLoaded() {
            sendCallback(viewId, "onAdLoaded", mapOf("success" to true))
            // Reward videos are also shown immediately after the load callback.
            rewardVideoAd.show(activity)
        }

        override fun onRewardedVideoAdFailed(error: AdError) {
            Log.e(TAG, "激励视频-失败: ${error.code} - ${error.desc}")
            sendCallback(viewId, "onAdFailed", mapOf("success" to false, "message" to error.desc))
            // release clears both the map entry and the dedupe sets for this viewId.
            release()
        }

        override fun onRewardedVideoAdPlayStart(adInfo: ATAdInfo) {
            if (shownViewIds.add(viewId)) sendCallback(viewId, "onAdShow", mapOf("success" to true))
        }

        override fun onRewardedVideoAdPlayEnd(adInfo: ATAdInfo) {
            Log.d(TAG, "激励视频-播放结束")
        }

        /**
         * A play failure is treated like a load failure: Dart gets onAdFailed and the viewId is
         * released.
         */
        override fun onRewardedVideoAdPlayFailed(error: AdError, adInfo: ATAdInfo) = onRewardedVideoAdFailed(error)

        override fun onReward(adInfo: ATAdInfo) {
            // Only the first onReward for this viewId reaches Dart; later calls find it already in
            // the set.
            if (rewardSentViewIds.add(viewId)) sendCallback(viewId, "onReward", mapOf("success" to true))
        }

        override fun onRewardedVideoAdPlayClicked(adInfo: ATAdInfo) {
            sendCallback(viewId, "onAdClick", mapOf("success" to true))
        }

        override fun onRewardedVideoAdClosed(adInfo: ATAdInfo) {
            sendCallback(viewId, "onAdClose", mapOf("success" to true))
            release()
        }

        /**
         * Removing the viewId from both sets resets deduplication, so a later load under the same
         * viewId can report show and reward again.
         */
        private fun release() {
            rewardVideoAds.remove(viewId)
            shownViewIds.remove(viewId)
            rewardSentViewIds.remove(viewId)
        }
    }
}
