// Stand-in for the TopOn ad SDK's native ad (not rebuilt).
package com.anythink.nativead.api

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.anythink.core.api.*

open class ATNativeAdView(context: Context) : FrameLayout(context) {
    internal var onShown: (() -> Unit)? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onShown?.invoke()
        onShown = null
    }
}

class ATNativeView(context: Context) : ATNativeAdView(context)

class ATNativePrepareExInfo

/**
 * Only onAdImpressed and onAdClicked are ever called here; the real SDK also reports video start,
 * end and progress for video native ads.
 */
interface ATNativeEventListener {
    fun onAdImpressed(adView: ATNativeAdView, adInfo: ATAdInfo)
    fun onAdClicked(adView: ATNativeAdView, adInfo: ATAdInfo)
    fun onAdVideoStart(adView: ATNativeAdView)
    fun onAdVideoEnd(adView: ATNativeAdView)
    fun onAdVideoProgress(adView: ATNativeAdView, progress: Int)
}

interface ATNativeNetworkListener {
    fun onNativeAdLoaded()
    fun onNativeAdLoadFail(error: AdError)
}

class ATNative(context: Context, private val placementId: String, private val listener: ATNativeNetworkListener) {
    private var size = emptyMap<String, Any?>()
    var nativeAd: NativeAd? = null
        private set

    fun setLocalExtra(map: Map<String, Any?>) {
        size = map
    }

    fun makeAdRequest() = stubLoad(placementId, {
        nativeAd = NativeAd(size["width"] as Int, size["height"] as Int)
        listener.onNativeAdLoaded()
    }, listener::onNativeAdLoadFail)
}

class NativeAd(private val width: Int, private val height: Int) {
    private var eventListener: ATNativeEventListener? = null

    fun setNativeEventListener(listener: ATNativeEventListener) {
        eventListener = listener
    }

    fun renderAdContainer(adView: ATNativeAdView, selfRenderView: View?) {
        adView.addView(adPlaceholder(adView.context, null, { eventListener?.onAdClicked(adView, ATAdInfo()) }), width, height)
    }

    fun prepare(adView: ATNativeAdView, info: ATNativePrepareExInfo) {
        adView.onShown = { eventListener?.onAdImpressed(adView, ATAdInfo()) }
    }
}
