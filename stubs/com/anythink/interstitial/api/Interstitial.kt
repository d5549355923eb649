// Stand-in for the TopOn ad SDK's interstitial ad (not rebuilt).
package com.anythink.interstitial.api

import android.app.Activity
import android.content.Context
import com.anythink.core.api.*

interface ATInterstitialListener {
    fun onInterstitialAdLoaded()
    fun onInterstitialAdLoadFail(error: AdError)
    fun onInterstitialAdClicked(adInfo: ATAdInfo)
    fun onInterstitialAdShow(adInfo: ATAdInfo)
    fun onInterstitialAdClose(adInfo: ATAdInfo)
    fun onInterstitialAdVideoStart(adInfo: ATAdInfo)
    fun onInterstitialAdVideoEnd(adInfo: ATAdInfo)
    fun onInterstitialAdVideoError(error: AdError)
}

class ATInterstitial(context: Context, private val placementId: String) {
    private lateinit var listener: ATInterstitialListener

    fun setAdListener(listener: ATInterstitialListener) {
        this.listener = listener
    }

    fun load() = stubLoad(placementId, listener::onInterstitialAdLoaded, listener::onInterstitialAdLoadFail)

    fun show(activity: Activity) {
        val info = ATAdInfo()
        // Only show, click and close are ever reported; the real SDK also reports video start and
        // end for video interstitials.
        showOverActivity(activity, { listener.onInterstitialAdClicked(info) }) { listener.onInterstitialAdClose(info) }
        listener.onInterstitialAdShow(info)
    }
}
