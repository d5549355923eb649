// Stand-in for the TopOn ad SDK's splash ad (not rebuilt).
package com.anythink.splashad.api

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.anythink.core.api.*

class ATSplashAdExtraInfo

interface ATSplashAdListener {
    fun onAdLoaded(isTimeout: Boolean)
    fun onAdLoadTimeout()
    fun onNoAdError(error: AdError)
    fun onAdShow(adInfo: ATAdInfo)
    fun onAdClick(adInfo: ATAdInfo)
    fun onAdDismiss(adInfo: ATAdInfo, extraInfo: ATSplashAdExtraInfo)
}

class ATSplashAd(context: Context, private val placementId: String, private val listener: ATSplashAdListener) {
    var isAdReady = false
        private set

    /**
     * Never times out, so isTimeout is always false and onAdLoadTimeout is never called, unlike
     * the real SDK on slow loads.
     */
    fun loadAd() = stubLoad(placementId, {
        isAdReady = true
        listener.onAdLoaded(false)
    }, listener::onNoAdError)

    fun show(activity: Activity, container: ViewGroup) {
        isAdReady = false
        container.addView(adPlaceholder(activity, "跳过", { listener.onAdClick(ATAdInfo()) }) {
            listener.onAdDismiss(ATAdInfo(), ATSplashAdExtraInfo())
        })
        listener.onAdShow(ATAdInfo())
    }
}
