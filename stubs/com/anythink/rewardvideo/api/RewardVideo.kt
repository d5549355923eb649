// Stand-in for the TopOn ad SDK's rewarded video (not rebuilt).
package com.anythink.rewardvideo.api

import android.app.Activity
import android.content.Context
import com.anythink.core.api.*

interface ATRewardVideoListener {
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdFailed(error: AdError)
    fun onRewardedVideoAdPlayStart(adInfo: ATAdInfo)
    fun onRewardedVideoAdPlayEnd(adInfo: ATAdInfo)
    fun onRewardedVideoAdPlayFailed(error: AdError, adInfo: ATAdInfo)
    fun onReward(adInfo: ATAdInfo)
    fun onRewardedVideoAdPlayClicked(adInfo: ATAdInfo)
    fun onRewardedVideoAdClosed(adInfo: ATAdInfo)
}

class ATRewardVideoAd(context: Context, private val placementId: String) {
    private lateinit var listener: ATRewardVideoListener

    fun setAdListener(listener: ATRewardVideoListener) {
        this.listener = listener
    }

    /**
     * The map is dropped here, while the real SDK keeps these local extras for its request.
     */
    fun setLocalExtra(map: Map<String, Any?>) {}

    fun load() = stubLoad(placementId, listener::onRewardedVideoAdLoaded, listener::onRewardedVideoAdFailed)

    fun show(activity: Activity) {
        val info = ATAdInfo()
        showOverActivity(activity, { listener.onRewardedVideoAdPlayClicked(info) }) {
            listener.onRewardedVideoAdPlayEnd(info)
            listener.onReward(info)
            listener.onRewardedVideoAdClosed(info)
        }
        listener.onRewardedVideoAdPlayStart(info)
    }
}
